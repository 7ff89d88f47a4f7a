/*
 * Persists the offline messaging state in SQLite: peers, friend requests, knocks, text and photo
 * messages, an outbox of encoded packets waiting for acknowledgement, recently processed envelope
 * ids and friend-remove tombstones, plus three boolean settings kept in SharedPreferences.
 * Outgoing actions write the local record and its outbox packet inside one transaction, so an
 * exception in any step rolls back the whole group. pendingOutbox hands queued packets to a
 * sender, and markAck or markOutboxFailed later settle each row's delivery state and delete it.
 * Incoming envelopes pass through receive or receivePhoto, which drop duplicates by envelope id,
 * make sure a peer row exists, dispatch on packet type and return a ReceiveOutcome that says
 * whether to acknowledge and what to notify. Every public method of the class is @Synchronized on
 * the instance, and loadSnapshot gathers all tables into a BackendSnapshot with the top-level
 * computeConversations.
 */
package com.raldera.nearby.backend

import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * SQLiteOpenHelper over one database file, opened with the application context so the helper does
 * not hold an activity. The databaseName parameter lets a caller open a separate file with the
 * same schema; the preference file is shared whatever name is used. Schema version 6 selects which
 * onUpgrade steps run on an older file.
 */
class OffgridStore(
    context: Context,
    databaseName: String = DATABASE_NAME,
) : SQLiteOpenHelper(
    context.applicationContext,
    databaseName,
    null,
    DATABASE_VERSION
) {
    /**
     * Resolved once from the application context; read only by diagnosticSnapshot to report the
     * file size.
     */
    private val databaseFile = context.applicationContext.getDatabasePath(databaseName)
    /**
     * Holds the acceptingKnocks, friendAlerts and nearbyAlerts flags, which live outside SQLite
     * and so are not part of any database transaction.
     */
    private val preferences = context.applicationContext.getSharedPreferences(
        PREFERENCES_NAME,
        Context.MODE_PRIVATE
    )

    /**
     * Runs each time a connection is configured, before onCreate or onUpgrade, so every connection
     * sees the setting.
     */
    override fun onConfigure(db: SQLiteDatabase) {
        super.onConfigure(db)
        // SQLite leaves foreign keys off per connection unless asked. Without this line the ON
        // DELETE CASCADE clauses below do nothing, and deleting a peer would leave its requests,
        // knocks, messages and outbox rows behind, and deleting a message would leave its photo
        // row.
        db.setForeignKeyConstraintsEnabled(true)
    }

    /**
     * Builds the version 6 schema in one go for a new file. It must stay equal to what onUpgrade
     * produces from any older version, so a column or table added here also needs an upgrade step,
     * and the reverse.
     */
    override fun onCreate(db: SQLiteDatabase) {
        // Enum values are stored by name as TEXT, booleans as 0 or 1, timestamps as INTEGER, and
        // capabilities as a JSON array string that defaults to an empty array.
        db.execSQL(
            """
            CREATE TABLE $TABLE_PEERS (
                $COL_DEVICE_ID TEXT PRIMARY KEY NOT NULL,
                $COL_DISPLAY_NAME TEXT NOT NULL,
                $COL_PUBLIC_KEY TEXT,
                $COL_ENCRYPTION_PUBLIC_KEY TEXT,
                $COL_IS_NEARBY INTEGER NOT NULL DEFAULT 0,
                $COL_IS_CONNECTED INTEGER NOT NULL DEFAULT 0,
                $COL_LAST_SEEN_AT INTEGER NOT NULL DEFAULT 0,
                $COL_FRIENDSHIP TEXT NOT NULL DEFAULT 'None',
                $COL_IS_FAVORITE INTEGER NOT NULL DEFAULT 0,
                $COL_PROMINENT_ALERTS INTEGER NOT NULL DEFAULT 0,
                $COL_NEARBY_ALERTS INTEGER NOT NULL DEFAULT 0,
                $COL_IS_BLOCKED INTEGER NOT NULL DEFAULT 0,
                $COL_CAPABILITIES TEXT NOT NULL DEFAULT '[]',
                $COL_ALLOW_FINDING INTEGER NOT NULL DEFAULT 0
            )
            """.trimIndent()
        )
        // Every row belongs to one peer; the cascade removes a peer's request history when the
        // peer row is deleted, for example by pruneOldestUntrustedPeer.
        db.execSQL(
            """
            CREATE TABLE $TABLE_FRIEND_REQUESTS (
                $COL_ID TEXT PRIMARY KEY NOT NULL,
                $COL_PEER_ID TEXT NOT NULL,
                $COL_DIRECTION TEXT NOT NULL,
                $COL_STATUS TEXT NOT NULL,
                $COL_MESSAGE TEXT NOT NULL,
                $COL_CREATED_AT INTEGER NOT NULL,
                FOREIGN KEY($COL_PEER_ID) REFERENCES $TABLE_PEERS($COL_DEVICE_ID) ON DELETE CASCADE
            )
            """.trimIndent()
        )
        // delivery is nullable, unlike in messages: knocks written with no delivery state keep
        // NULL and read back as a null delivery in toKnock.
        db.execSQL(
            """
            CREATE TABLE $TABLE_KNOCKS (
                $COL_ID TEXT PRIMARY KEY NOT NULL,
                $COL_PEER_ID TEXT NOT NULL,
                $COL_DIRECTION TEXT NOT NULL,
                $COL_STATUS TEXT NOT NULL,
                $COL_MESSAGE TEXT NOT NULL,
                $COL_URGENT INTEGER NOT NULL DEFAULT 0,
                $COL_CREATED_AT INTEGER NOT NULL,
                $COL_DELIVERY TEXT,
                FOREIGN KEY($COL_PEER_ID) REFERENCES $TABLE_PEERS($COL_DEVICE_ID) ON DELETE CASCADE
            )
            """.trimIndent()
        )
        // sender_id is kept apart from peer_id; for incoming rows written here both hold the
        // remote sender's id.
        db.execSQL(
            """
            CREATE TABLE $TABLE_MESSAGES (
                $COL_ID TEXT PRIMARY KEY NOT NULL,
                $COL_PEER_ID TEXT NOT NULL,
                $COL_SENDER_ID TEXT NOT NULL,
                $COL_TEXT TEXT NOT NULL,
                $COL_CREATED_AT INTEGER NOT NULL,
                $COL_DIRECTION TEXT NOT NULL,
                $COL_DELIVERY TEXT NOT NULL,
                $COL_IS_READ INTEGER NOT NULL DEFAULT 0,
                FOREIGN KEY($COL_PEER_ID) REFERENCES $TABLE_PEERS($COL_DEVICE_ID) ON DELETE CASCADE
            )
            """.trimIndent()
        )
        // Created after messages because its foreign key points at messages.id.
        createPhotosTable(db)
        // id holds the encoded envelope's id, which is the key that markAck, markOutboxAttempt and
        // markOutboxFailed look up; packet keeps the exact bytes to resend.
        db.execSQL(
            """
            CREATE TABLE $TABLE_OUTBOX (
                $COL_ID TEXT PRIMARY KEY NOT NULL,
                $COL_PEER_ID TEXT NOT NULL,
                $COL_TYPE TEXT NOT NULL,
                $COL_PACKET BLOB NOT NULL,
                $COL_ATTEMPTS INTEGER NOT NULL DEFAULT 0,
                $COL_CREATED_AT INTEGER NOT NULL,
                FOREIGN KEY($COL_PEER_ID) REFERENCES $TABLE_PEERS($COL_DEVICE_ID) ON DELETE CASCADE
            )
            """.trimIndent()
        )
        // No foreign key: entries record envelope ids regardless of whether the sender ever got a
        // peer row, and insertProcessed trims this table to a fixed count.
        db.execSQL(
            """
            CREATE TABLE $TABLE_PROCESSED (
                $COL_ENVELOPE_ID TEXT PRIMARY KEY NOT NULL,
                $COL_PROCESSED_AT INTEGER NOT NULL
            )
            """.trimIndent()
        )
        // Tombstones are never trimmed, unlike processed, so a FriendRemove envelope id stays
        // recognised as a duplicate for the life of the file.
        createFriendRemoveTombstonesTable(db)
        // Each index is on (peer_id, created_at), the same pair that prunePeerRows filters and
        // orders by and that the per-peer lookups filter on.
        db.execSQL("CREATE INDEX idx_friend_requests_peer ON $TABLE_FRIEND_REQUESTS($COL_PEER_ID, $COL_CREATED_AT)")
        db.execSQL("CREATE INDEX idx_knocks_peer ON $TABLE_KNOCKS($COL_PEER_ID, $COL_CREATED_AT)")
        db.execSQL("CREATE INDEX idx_messages_peer ON $TABLE_MESSAGES($COL_PEER_ID, $COL_CREATED_AT)")
        db.execSQL("CREATE INDEX idx_outbox_peer ON $TABLE_OUTBOX($COL_PEER_ID, $COL_CREATED_AT)")
    }

    /**
     * Steps are cumulative and run in ascending order, each guarded by the old version. Example: a
     * version 3 file runs the steps for 4, 5 and 6, while a version 1 file runs all five. A new
     * schema version needs a new guarded step appended at the end.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // createPhotosTable uses IF NOT EXISTS, so this step does not fail if the table is already
        // there.
        if (oldVersion < 2) createPhotosTable(db)
        if (oldVersion < 3) {
            // SQLite accepts ADD COLUMN with NOT NULL only when a non-null default is given;
            // existing peer rows receive '[]' and 0.
            db.execSQL("ALTER TABLE $TABLE_PEERS ADD COLUMN $COL_CAPABILITIES TEXT NOT NULL DEFAULT '[]'")
            db.execSQL("ALTER TABLE $TABLE_PEERS ADD COLUMN $COL_ALLOW_FINDING INTEGER NOT NULL DEFAULT 0")
        }
        if (oldVersion < 4) {
            // Nullable with no default, so existing peers read back a null encryption key until a
            // later update supplies one.
            db.execSQL("ALTER TABLE $TABLE_PEERS ADD COLUMN $COL_ENCRYPTION_PUBLIC_KEY TEXT")
        }
        // Checked separately from the other steps because migrateKnockDelivery inspects the table
        // before altering it.
        if (oldVersion < 5) migrateKnockDelivery(db)
        if (oldVersion < 6) migrateFriendRemoveTombstones(db)
    }

    /**
     * Seeds one tombstone for every envelope id present in processed at migration time, so those
     * ids keep being treated as duplicates by receive and receivePhoto even after insertProcessed
     * trims them away.
     */
    private fun migrateFriendRemoveTombstones(db: SQLiteDatabase) {
        createFriendRemoveTombstonesTable(db)
        // On a file without processed there is nothing to copy; the empty tombstone table still
        // exists from the line above.
        if (!tableExists(db, TABLE_PROCESSED)) return

        // INSERT OR IGNORE skips ids already tombstoned, so running the migration twice adds
        // nothing.
        db.execSQL(
            "INSERT OR IGNORE INTO $TABLE_FRIEND_REMOVE_TOMBSTONES ($COL_ENVELOPE_ID) " +
                "SELECT $COL_ENVELOPE_ID FROM $TABLE_PROCESSED"
        )
    }

    private fun createFriendRemoveTombstonesTable(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS $TABLE_FRIEND_REMOVE_TOMBSTONES (
                $COL_ENVELOPE_ID TEXT PRIMARY KEY NOT NULL
            )
            """.trimIndent()
        )
    }

    /**
     * Adds the knock delivery column only when it is absent, then marks outgoing knocks that still
     * have an outbox row as Queued; all other existing knocks keep a NULL delivery.
     */
    private fun migrateKnockDelivery(db: SQLiteDatabase) {
        if (!tableExists(db, TABLE_KNOCKS)) return

        val hasDeliveryColumn = db.rawQuery("PRAGMA table_info($TABLE_KNOCKS)", null).use { cursor ->
            val columns = mutableSetOf<String>()
            val columnNameIndex = cursor.getColumnIndexOrThrow("name")
            while (cursor.moveToNext()) {
                columns += cursor.getString(columnNameIndex)
            }
            columns
        }.contains(COL_DELIVERY)
        // ALTER TABLE ADD COLUMN fails on a column that already exists, which is why the presence
        // check comes first.
        if (!hasDeliveryColumn) {
            db.execSQL("ALTER TABLE $TABLE_KNOCKS ADD COLUMN $COL_DELIVERY TEXT")
        }

        // Without an outbox table no knock can be matched as still queued, so the backfill is
        // skipped.
        if (!tableExists(db, TABLE_OUTBOX)) return

        // A knock is treated as queued only when an outbox row has the same id, the same peer and
        // type Knock; direction must be Outgoing.
        db.execSQL(
            """
            UPDATE $TABLE_KNOCKS
            SET $COL_DELIVERY = 'Queued'
            WHERE $COL_DIRECTION = 'Outgoing'
              AND EXISTS (
                  SELECT 1 FROM $TABLE_OUTBOX
                  WHERE $TABLE_OUTBOX.$COL_ID = $TABLE_KNOCKS.$COL_ID
                    AND $TABLE_OUTBOX.$COL_PEER_ID = $TABLE_KNOCKS.$COL_PEER_ID
                    AND $TABLE_OUTBOX.$COL_TYPE = 'Knock'
              )
            """.trimIndent()
        )
    }

    /**
     * Looks the name up in sqlite_master; only objects of type 'table' count, so an index with the
     * same name would not match.
     */
    private fun tableExists(db: SQLiteDatabase, table: String): Boolean =
        db.rawQuery(
            "SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = ? LIMIT 1",
            arrayOf(table)
        ).use { it.moveToFirst() }

    /**
     * message_id is the primary key, so each message has at most one photo, and the cascade
     * removes the photo row whenever its message row is deleted, including deletions by
     * prunePeerRows.
     */
    private fun createPhotosTable(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS $TABLE_PHOTOS (
                $COL_MESSAGE_ID TEXT PRIMARY KEY NOT NULL,
                $COL_LOCAL_PATH TEXT NOT NULL,
                $COL_MIME_TYPE TEXT NOT NULL,
                $COL_BYTE_SIZE INTEGER NOT NULL,
                $COL_SHA256 TEXT NOT NULL,
                $COL_WIDTH INTEGER NOT NULL,
                $COL_HEIGHT INTEGER NOT NULL,
                FOREIGN KEY($COL_MESSAGE_ID) REFERENCES $TABLE_MESSAGES($COL_ID) ON DELETE CASCADE
            )
            """.trimIndent()
        )
    }

    /**
     * Clears nearby and connected for every peer in one statement while keeping last_seen_at;
     * callers use it when earlier presence can no longer be trusted, after which discoverPeer and
     * setPeerConnected set the flags again.
     */
    @Synchronized
    fun resetTransientPresence() {
        writableDatabase.execSQL("UPDATE $TABLE_PEERS SET $COL_IS_NEARBY = 0, $COL_IS_CONNECTED = 0")
    }

    /**
     * Deletes by display name, so every peer sharing that name goes; the foreign key cascades
     * remove their dependent rows as well.
     */
    @Synchronized
    internal fun deletePeersForTesting(displayName: String) {
        writableDatabase.delete(TABLE_PEERS, "$COL_DISPLAY_NAME = ?", arrayOf(displayName))
    }

    /**
     * Each table is read by a separate query outside a transaction; the instance lock keeps other
     * methods of this store from writing in between. Conversations are derived from the messages
     * and knocks just read, and the three preference flags are read at the same moment.
     */
    @Synchronized
    fun loadSnapshot(
        profile: LocalProfile,
        transportState: TransportState,
        transportMessage: String?
    ): BackendSnapshot {
        val db = readableDatabase
        val peers = readPeers(db)
        val friendRequests = readFriendRequests(db)
        val knocks = readKnocks(db)
        val messages = readMessages(db)
        return BackendSnapshot(
            profile = profile,
            peers = peers,
            friendRequests = friendRequests,
            knocks = knocks,
            messages = messages,
            conversations = computeConversations(messages, knocks),
            transportState = transportState,
            transportMessage = transportMessage,
            acceptingKnocks = acceptingKnocks,
            friendAlerts = friendAlerts,
            nearbyAlerts = nearbyAlerts
        )
    }

    /**
     * ensurePeer first creates the row or refreshes non-blank name and keys; the update then marks
     * the peer nearby and stamps seenAt. Returns without change when the peer table is full and
     * nothing can be pruned.
     */
    @Synchronized
    fun discoverPeer(
        deviceId: String,
        displayName: String,
        publicKey: String?,
        capabilities: Set<String>? = null,
        seenAt: Long,
        encryptionPublicKey: String? = null,
    ) = transaction { db ->
        if (!ensurePeer(db, deviceId, displayName, publicKey, encryptionPublicKey)) return@transaction
        val values = ContentValues().apply {
            // A blank displayName writes the fallback name, replacing any name already stored for
            // that peer, since this update runs after ensurePeer left the name alone.
            put(COL_DISPLAY_NAME, displayName.ifBlank { fallbackName(deviceId) })
            if (!publicKey.isNullOrBlank()) put(COL_PUBLIC_KEY, publicKey)
            if (!encryptionPublicKey.isNullOrBlank()) put(COL_ENCRYPTION_PUBLIC_KEY, encryptionPublicKey)
            // A null capabilities argument leaves the stored set unchanged, while an empty set
            // stores an empty array.
            capabilities?.let { put(COL_CAPABILITIES, encodeCapabilities(it)) }
            put(COL_IS_NEARBY, 1)
            put(COL_LAST_SEEN_AT, seenAt)
        }
        db.update(TABLE_PEERS, values, "$COL_DEVICE_ID = ?", arrayOf(deviceId))
    }

    /**
     * Connected state drives nearby as well, so a disconnect also clears nearby. last_seen_at
     * moves only on connect; disconnecting keeps the time of the last connection or sighting.
     */
    @Synchronized
    fun setPeerConnected(deviceId: String, connected: Boolean, seenAt: Long) = transaction { db ->
        if (!ensurePeer(db, deviceId)) return@transaction
        val values = ContentValues().apply {
            put(COL_IS_CONNECTED, connected.asInt())
            put(COL_IS_NEARBY, connected.asInt())
            if (connected) put(COL_LAST_SEEN_AT, seenAt)
        }
        db.update(TABLE_PEERS, values, "$COL_DEVICE_ID = ?", arrayOf(deviceId))
    }

    /**
     * Does not create a missing peer: an unknown deviceId updates zero rows. A seenAt of zero or
     * below keeps the previous last_seen_at.
     */
    @Synchronized
    fun markPeerLost(deviceId: String, seenAt: Long) {
        val values = ContentValues().apply {
            put(COL_IS_NEARBY, 0)
            put(COL_IS_CONNECTED, 0)
            if (seenAt > 0) put(COL_LAST_SEEN_AT, seenAt)
        }
        writableDatabase.update(TABLE_PEERS, values, "$COL_DEVICE_ID = ?", arrayOf(deviceId))
    }

    /**
     * Returns false, writing nothing, when the peer cannot be stored, is blocked, is already a
     * friend, or already has a pending outgoing request. Otherwise it stores the request, marks
     * the friendship OutgoingPending and queues the packet, all in one transaction.
     */
    @Synchronized
    fun createOutgoingFriendRequest(
        request: FriendRequest,
        packet: EncodedEnvelope
    ): Boolean = transaction { db ->
        if (!ensurePeer(db, request.peerId)) return@transaction false
        val peer = readPeer(db, request.peerId)
        if (peer?.isBlocked == true) return@transaction false
        if (peer?.friendship == FriendshipState.Friend || hasPendingFriendRequest(db, request.peerId, Direction.Outgoing)) {
            return@transaction false
        }
        // Pruning is deferred until the outbox row exists, so prunePeerRows sees the new request
        // and its outbox entry together when it applies its guard.
        insertFriendRequest(db, request, pruneAfterInsert = false)
        updateFriendship(db, request.peerId, FriendshipState.OutgoingPending)
        // insertOutbox throws on a duplicate envelope id, which rolls back the request and
        // friendship change made above.
        insertOutbox(db, request.peerId, packet)
        prunePeerRows(db, TABLE_FRIEND_REQUESTS, request.peerId, MAX_REQUEST_HISTORY_PER_PEER)
        true
    }

    /**
     * Only a request that is incoming and still Pending can be resolved; any other id, or a second
     * call for the same id, returns false and writes nothing. The given status is stored as is and
     * the response packet is queued.
     */
    @Synchronized
    fun resolveIncomingFriendRequest(
        requestId: String,
        status: RequestStatus,
        packet: EncodedEnvelope
    ): Boolean = transaction { db ->
        val request = readFriendRequest(db, requestId) ?: return@transaction false
        if (request.direction != Direction.Incoming || request.status != RequestStatus.Pending) {
            return@transaction false
        }
        db.update(
            TABLE_FRIEND_REQUESTS,
            ContentValues().apply { put(COL_STATUS, status.name) },
            "$COL_ID = ?",
            arrayOf(requestId)
        )
        // Accepting makes the peer a friend. Any other status falls back to OutgoingPending if
        // this device has its own pending request to the same peer, else to None. updateFriendship
        // ignores the change for a blocked peer.
        updateFriendship(
            db,
            request.peerId,
            when {
                status == RequestStatus.Accepted -> FriendshipState.Friend
                hasPendingFriendRequest(db, request.peerId, Direction.Outgoing) -> FriendshipState.OutgoingPending
                else -> FriendshipState.None
            }
        )
        insertOutbox(db, request.peerId, packet)
        true
    }

    @Synchronized
    fun friendRequest(requestId: String): FriendRequest? {
        return readFriendRequest(readableDatabase, requestId)
    }

    /** Returns false when the peer is unknown or blocked. */
    @Synchronized
    fun removeFriend(peerId: String, packet: EncodedEnvelope): Boolean = transaction { db ->
        val current = readPeer(db, peerId) ?: return@transaction false
        if (current.isBlocked) return@transaction false
        // Clears friendship and every per-friend flag on the peer row but leaves its friend
        // request, knock and message history untouched, then queues the removal packet.
        db.update(
            TABLE_PEERS,
            ContentValues().apply {
                put(COL_FRIENDSHIP, FriendshipState.None.name)
                put(COL_IS_FAVORITE, 0)
                put(COL_PROMINENT_ALERTS, 0)
                put(COL_NEARBY_ALERTS, 0)
                put(COL_ALLOW_FINDING, 0)
            },
            "$COL_DEVICE_ID = ?",
            arrayOf(peerId)
        )
        insertOutbox(db, peerId, packet)
        true
    }

    /**
     * Blocking sets the Blocked state and clears the per-friend flags. Unblocking only resets
     * friendship to None; flags stay as they are and nothing below is reversed, so failed
     * deliveries and dismissed requests remain.
     */
    @Synchronized
    fun setBlocked(peerId: String, blocked: Boolean) = transaction { db ->
        if (!ensurePeer(db, peerId)) return@transaction
        db.update(
            TABLE_PEERS,
            ContentValues().apply {
                put(COL_IS_BLOCKED, blocked.asInt())
                put(COL_FRIENDSHIP, if (blocked) FriendshipState.Blocked.name else FriendshipState.None.name)
                if (blocked) {
                    put(COL_IS_FAVORITE, 0)
                    put(COL_PROMINENT_ALERTS, 0)
                    put(COL_NEARBY_ALERTS, 0)
                    put(COL_ALLOW_FINDING, 0)
                }
            },
            "$COL_DEVICE_ID = ?",
            arrayOf(peerId)
        )
        // Queued outgoing messages and knocks are marked Failed before the outbox rows are
        // deleted, so the UI does not keep showing them as queued after their packets are gone.
        if (blocked) {
            db.update(
                TABLE_MESSAGES,
                ContentValues().apply { put(COL_DELIVERY, DeliveryState.Failed.name) },
                "$COL_PEER_ID = ? AND $COL_DIRECTION = ? AND $COL_DELIVERY = ?",
                arrayOf(peerId, Direction.Outgoing.name, DeliveryState.Queued.name)
            )
            db.update(
                TABLE_KNOCKS,
                ContentValues().apply { put(COL_DELIVERY, DeliveryState.Failed.name) },
                "$COL_PEER_ID = ? AND $COL_DIRECTION = ? AND $COL_DELIVERY = ?",
                arrayOf(peerId, Direction.Outgoing.name, DeliveryState.Queued.name)
            )
            // Removes every queued packet for the peer, whatever its type, including pending
            // friend request or response packets.
            db.delete(TABLE_OUTBOX, "$COL_PEER_ID = ?", arrayOf(peerId))
            // Pending requests and knocks in both directions become Dismissed, so none stay
            // actionable for a blocked peer.
            db.update(
                TABLE_FRIEND_REQUESTS,
                ContentValues().apply { put(COL_STATUS, RequestStatus.Dismissed.name) },
                "$COL_PEER_ID = ? AND $COL_STATUS = ?",
                arrayOf(peerId, RequestStatus.Pending.name)
            )
            db.update(
                TABLE_KNOCKS,
                ContentValues().apply { put(COL_STATUS, RequestStatus.Dismissed.name) },
                "$COL_PEER_ID = ? AND $COL_STATUS = ?",
                arrayOf(peerId, RequestStatus.Pending.name)
            )
        }
    }

    /**
     * Stores the knock and queues its packet in one transaction; returns false for a blocked peer
     * or when the peer table is full. The acceptingKnocks setting is not consulted for outgoing
     * knocks.
     */
    @Synchronized
    fun createOutgoingKnock(knock: Knock, packet: EncodedEnvelope): Boolean = transaction { db ->
        if (!ensurePeer(db, knock.peerId)) return@transaction false
        val peer = readPeer(db, knock.peerId)
        if (peer?.isBlocked == true) return@transaction false
        insertKnock(db, knock, pruneAfterInsert = false)
        insertOutbox(db, knock.peerId, packet)
        prunePeerRows(db, TABLE_KNOCKS, knock.peerId, MAX_KNOCK_HISTORY_PER_PEER)
        true
    }

    /**
     * The WHERE clause limits this to incoming knocks that are still Pending; any other id changes
     * nothing and no result is reported.
     */
    @Synchronized
    fun dismissKnock(knockId: String) {
        writableDatabase.update(
            TABLE_KNOCKS,
            ContentValues().apply { put(COL_STATUS, RequestStatus.Dismissed.name) },
            "$COL_ID = ? AND $COL_DIRECTION = ? AND $COL_STATUS = ?",
            arrayOf(knockId, Direction.Incoming.name, RequestStatus.Pending.name)
        )
    }

    /**
     * Same filter as dismissKnock, so the result tells the caller whether this call did the
     * transition: a second call for the same knock returns false.
     */
    @Synchronized
    fun acceptKnock(knockId: String): Boolean {
        val rows = writableDatabase.update(
            TABLE_KNOCKS,
            ContentValues().apply { put(COL_STATUS, RequestStatus.Accepted.name) },
            "$COL_ID = ? AND $COL_DIRECTION = ? AND $COL_STATUS = ?",
            arrayOf(knockId, Direction.Incoming.name, RequestStatus.Pending.name)
        )
        return rows > 0
    }

    /**
     * Stores an outgoing message and queues its packet. For a first contact with a non-friend, a
     * pending outgoing knock is stored alongside the message, so the recipient's device sees the
     * gating knock state.
     */
    @Synchronized
    fun createOutgoingMessage(message: Message, packet: EncodedEnvelope): Boolean = transaction { db ->
        if (!ensurePeer(db, message.peerId)) return@transaction false
        val peer = readPeer(db, message.peerId)
        if (peer?.isBlocked == true) return@transaction false
        // A knock is needed only when the peer is not a friend, has no accepted incoming knock,
        // has never received a knock from us and has never received a message from us. Example: a
        // first message to a stranger creates the knock; the second finds the earlier outgoing
        // message and creates none.
        val requiresKnock = peer?.friendship != FriendshipState.Friend
            && !hasKnock(db, message.peerId, Direction.Incoming, RequestStatus.Accepted)
            && !hasKnock(db, message.peerId, Direction.Outgoing, null)
            && !hasOutgoingMessage(db, message.peerId)
        if (requiresKnock) {
            // The knock reuses the message id, text and timestamp, and is never urgent.
            insertKnock(
                db,
                Knock(
                    id = message.id,
                    peerId = message.peerId,
                    direction = Direction.Outgoing,
                    status = RequestStatus.Pending,
                    message = message.text,
                    urgent = false,
                    createdAt = message.createdAt
                ),
                pruneAfterInsert = false
            )
        }
        // insertOrThrow: a message id that already exists throws and rolls back the knock written
        // above.
        insertMessage(db, message, pruneAfterInsert = false)
        insertOutbox(db, message.peerId, packet)
        // Each table is pruned only after the outbox row exists, so the just-queued rows are
        // covered by the outbox guard in prunePeerRows.
        if (requiresKnock) {
            prunePeerRows(db, TABLE_KNOCKS, message.peerId, MAX_KNOCK_HISTORY_PER_PEER)
        }
        prunePeerRows(db, TABLE_MESSAGES, message.peerId, MAX_MESSAGES_PER_PEER)
        true
    }

    /**
     * Unlike createOutgoingMessage, no knock is created here: the photo message and its attachment
     * row are stored and queued as they are.
     */
    @Synchronized
    fun createOutgoingPhoto(
        message: Message,
        attachment: PhotoAttachment,
        packet: EncodedEnvelope,
    ): Boolean = transaction { db ->
        if (
            attachment.messageId != message.id ||
            packet.envelope.id != message.id ||
            packet.envelope.type != PacketType.Photo
        ) return@transaction false
        if (!ensurePeer(db, message.peerId)) return@transaction false
        val peer = readPeer(db, message.peerId)
        if (peer?.isBlocked == true) return@transaction false
        // The photo field on the copy is not stored by insertMessage; the attachment lives only in
        // the photos table, written next.
        insertMessage(db, message.copy(photo = attachment), pruneAfterInsert = false)
        // Must follow the message insert because of the foreign key to messages.id; insertOrThrow
        // rolls everything back if a photo row with the same id exists.
        insertPhoto(db, attachment)
        insertOutbox(db, message.peerId, packet)
        prunePeerRows(db, TABLE_MESSAGES, message.peerId, MAX_MESSAGES_PER_PEER)
        true
    }

    /**
     * Touches only incoming unread rows for the peer; outgoing messages keep their stored read
     * flag.
     */
    @Synchronized
    fun markRead(peerId: String) {
        writableDatabase.update(
            TABLE_MESSAGES,
            ContentValues().apply { put(COL_IS_READ, 1) },
            "$COL_PEER_ID = ? AND $COL_DIRECTION = ? AND $COL_IS_READ = 0",
            arrayOf(peerId, Direction.Incoming.name)
        )
    }

    /**
     * These three flag setters create the peer row if missing and do not check friendship or
     * blocking, unlike setAllowFinding.
     */
    @Synchronized
    fun setFavorite(peerId: String, favorite: Boolean) = setPeerFlag(peerId, COL_IS_FAVORITE, favorite)

    @Synchronized
    fun setProminentAlerts(peerId: String, enabled: Boolean) = setPeerFlag(peerId, COL_PROMINENT_ALERTS, enabled)

    @Synchronized
    fun setNearbyAlerts(peerId: String, enabled: Boolean) = setPeerFlag(peerId, COL_NEARBY_ALERTS, enabled)

    /**
     * Only a stored, unblocked friend can change allow_finding; returns false otherwise or when no
     * row changed.
     */
    @Synchronized
    fun setAllowFinding(peerId: String, enabled: Boolean): Boolean = transaction { db ->
        val peer = readPeer(db, peerId) ?: return@transaction false
        if (peer.friendship != FriendshipState.Friend || peer.isBlocked) return@transaction false
        val rows = db.update(
            TABLE_PEERS,
            ContentValues().apply { put(COL_ALLOW_FINDING, enabled.asInt()) },
            "$COL_DEVICE_ID = ?",
            arrayOf(peerId)
        )
        rows > 0
    }

    /**
     * Defaults to true when never set. The write uses apply(), so the value is visible to later
     * reads on this preferences object immediately while the disk write finishes in the
     * background. The getter is not synchronized.
     */
    var acceptingKnocks: Boolean
        get() = preferences.getBoolean(PREF_ACCEPTING_KNOCKS, true)
        /**
         * Consulted by receiveFriendRequest, receiveKnock, receiveMessage and receivePhoto to
         * decide whether to raise a notification; the data itself is stored either way.
         */
        @Synchronized set(value) {
            preferences.edit().putBoolean(PREF_ACCEPTING_KNOCKS, value).apply()
        }

    /**
     * Defaults to true; within this store it is only carried into loadSnapshot.
     */
    var friendAlerts: Boolean
        get() = preferences.getBoolean(PREF_FRIEND_ALERTS, true)
        @Synchronized set(value) {
            preferences.edit().putBoolean(PREF_FRIEND_ALERTS, value).apply()
        }

    /**
     * Defaults to true; also only carried into the snapshot here, separate from the per-peer
     * nearby_alerts column.
     */
    var nearbyAlerts: Boolean
        get() = preferences.getBoolean(PREF_NEARBY_ALERTS, true)
        @Synchronized set(value) {
            preferences.edit().putBoolean(PREF_NEARBY_ALERTS, value).apply()
        }

    /**
     * Applies one incoming envelope whose body is already decoded. Early filters reject without
     * touching the database; everything else runs in one transaction that records the id as
     * processed before any type-specific work. Except for Ack envelopes, the returned outcome
     * carries the envelope id for acknowledgement even when the content was dropped.
     */
    @Synchronized
    fun receive(
        envelope: WireEnvelope,
        body: JSONObject,
        localDeviceId: String,
        receivedAt: Long,
        directPeer: Boolean = true,
    ): ReceiveOutcome {
        // These types are rejected before the processed table is written, so their ids are not
        // consumed here; photos are handled by receivePhoto instead.
        if (
            envelope.type == PacketType.Photo ||
            envelope.type == PacketType.PhotoTransfer ||
            envelope.type == PacketType.FindRequest ||
            envelope.type == PacketType.FindResponse ||
            envelope.type == PacketType.UwbOffer ||
            envelope.type == PacketType.UwbAnswer ||
            envelope.type == PacketType.FindStop ||
            envelope.type == PacketType.MeshRelay ||
            envelope.type == PacketType.MeshFileTransfer ||
            envelope.type == PacketType.MeshHopAck ||
            envelope.type == PacketType.DiagnosticPing ||
            envelope.type == PacketType.DiagnosticPong
        ) {
            return ReceiveOutcome(accepted = false)
        }
        // Envelopes that claim this device as sender are rejected.
        if (envelope.senderId == localDeviceId) return ReceiveOutcome(accepted = false)
        // A null recipient is accepted as addressed to everyone; only an explicit different
        // recipient is rejected.
        if (envelope.recipientId != null && envelope.recipientId != localDeviceId) {
            return ReceiveOutcome(accepted = false)
        }

        return transaction { db ->
            if (isFriendRemoveTombstoned(db, envelope.id) || isProcessed(db, envelope.id)) {
                return@transaction ReceiveOutcome(
                    accepted = true,
                    duplicate = true,
                    ackEnvelopeId = if (envelope.type == PacketType.Ack) null else envelope.id,
                    peerId = envelope.senderId
                )
            }
            // Recorded before the peer, block and type checks, and the transaction helper commits
            // even on the early returns below, so a dropped envelope is still remembered as
            // processed.
            insertProcessed(db, envelope.id, receivedAt)
            if (envelope.type == PacketType.FriendRemove) {
                // Only FriendRemove ids are also tombstoned, so replays of a removal stay
                // duplicates after the processed table has trimmed them.
                insertFriendRemoveTombstone(db, envelope.id)
            }
            // The display name and public key from the body create or refresh the peer row. If the
            // peer table is full and nothing can be pruned, the envelope is acknowledged but not
            // applied.
            if (!ensurePeer(db, envelope.senderId, body.optString(KEY_DISPLAY_NAME), body.optString(KEY_PUBLIC_KEY).takeIf { it.isNotBlank() })) {
                return@transaction ReceiveOutcome(
                    accepted = true,
                    ackEnvelopeId = if (envelope.type == PacketType.Ack) null else envelope.id,
                    peerId = envelope.senderId
                )
            }
            // Only a directly connected sender is marked as present.
            if (directPeer) {
                // This presence update runs before the block check below, so a blocked direct
                // sender is still marked nearby and connected.
                db.update(
                    TABLE_PEERS,
                    ContentValues().apply {
                        put(COL_IS_NEARBY, 1)
                        put(COL_IS_CONNECTED, 1)
                        put(COL_LAST_SEEN_AT, receivedAt)
                    },
                    "$COL_DEVICE_ID = ?",
                    arrayOf(envelope.senderId)
                )
            }
            // A blocked sender's envelope is acknowledged and otherwise discarded.
            val peer = readPeer(db, envelope.senderId)
            if (peer?.isBlocked == true) {
                return@transaction ReceiveOutcome(
                    accepted = true,
                    ackEnvelopeId = if (envelope.type == PacketType.Ack) null else envelope.id,
                    peerId = envelope.senderId
                )
            }
            // Only the sender's createdAt is adjusted; the original envelope is still used for the
            // ack id and sender lookups.
            val receiveEnvelope = envelope.copy(
                createdAt = normalizedRemoteTimestamp(envelope.createdAt, receivedAt)
            )

            val outcome = when (receiveEnvelope.type) {
                // Hello and Profile refresh the peer's fields from the body with the local receive
                // time; they produce no notification.
                PacketType.Hello, PacketType.Profile -> {
                    updatePeerProfile(db, envelope.senderId, body, receivedAt, directPeer)
                    ReceiveOutcome(accepted = true, peerId = envelope.senderId)
                }
                // Requests, responses, knocks, messages and acks get the normalized timestamp
                // through receiveEnvelope.
                PacketType.FriendRequest -> receiveFriendRequest(db, receiveEnvelope, body)
                PacketType.FriendResponse -> receiveFriendResponse(db, receiveEnvelope, body)
                // allow_finding is cleared even for a blocked peer; the friendship and per-friend
                // flags are reset only when the peer is not blocked, so a Blocked state survives a
                // removal. Friend request history is left unchanged.
                PacketType.FriendRemove -> {
                    val current = readPeer(db, receiveEnvelope.senderId)
                    val values = ContentValues().apply {
                        put(COL_ALLOW_FINDING, 0)
                        if (current?.isBlocked != true) {
                            put(COL_FRIENDSHIP, FriendshipState.None.name)
                            put(COL_IS_FAVORITE, 0)
                            put(COL_PROMINENT_ALERTS, 0)
                            put(COL_NEARBY_ALERTS, 0)
                        }
                    }
                    db.update(TABLE_PEERS, values, "$COL_DEVICE_ID = ?", arrayOf(receiveEnvelope.senderId))
                    ReceiveOutcome(accepted = true, peerId = receiveEnvelope.senderId)
                }
                PacketType.Knock -> receiveKnock(db, receiveEnvelope, body)
                PacketType.Message -> receiveMessage(db, receiveEnvelope, body)
                PacketType.Photo, PacketType.PhotoTransfer -> ReceiveOutcome(accepted = false)
                // RelayPermit, RelayRevocation and CallSignal are not in the early filter, so they
                // reach this branch after being recorded as processed and after the presence
                // update; the other types listed here never get this far.
                PacketType.FindRequest, PacketType.FindResponse, PacketType.UwbOffer, PacketType.UwbAnswer,
                PacketType.FindStop, PacketType.MeshRelay, PacketType.MeshFileTransfer, PacketType.MeshHopAck, PacketType.DiagnosticPing, PacketType.DiagnosticPong, PacketType.RelayPermit, PacketType.RelayRevocation, PacketType.CallSignal -> ReceiveOutcome(accepted = false)
                // Acks update outbox state in receiveAck; the line below leaves their outcome
                // without an ack id.
                PacketType.Ack -> receiveAck(db, receiveEnvelope, body)
            }

            // Every non-Ack outcome carries this envelope's id as ackEnvelopeId. That includes accepted =
            // false results from the branches above.
            if (envelope.type == PacketType.Ack) outcome else outcome.copy(ackEnvelopeId = envelope.id)
        }
    }

    /**
     * Stores an incoming photo message whose attachment has already been saved locally. It is
     * stricter than receive: the recipient must be exactly this device, so a null recipient is
     * rejected. Dedupe looks at the existing message first and then at processed ids; the
     * notification follows the same knock gating as text messages.
     */
    @Synchronized
    fun receivePhoto(
        envelope: WireEnvelope,
        body: JSONObject,
        attachment: PhotoAttachment,
        localDeviceId: String,
        receivedAt: Long,
        directPeer: Boolean = true,
    ): ReceiveOutcome {
        // Type, matching attachment id, foreign sender and exact recipient are checked before any
        // database access.
        if (
            envelope.type != PacketType.Photo ||
            envelope.id != attachment.messageId ||
            envelope.senderId == localDeviceId ||
            envelope.recipientId != localDeviceId
        ) {
            return ReceiveOutcome(accepted = false)
        }
        return transaction { db ->
            val existing = readMessage(db, envelope.id)
            // An existing message with this id counts as a duplicate only when it is an incoming
            // message from the same sender with identical attachment metadata; local_path is not
            // compared. Any other collision is rejected without an ack.
            if (existing != null) {
                val existingAttachment = readPhoto(db, envelope.id)
                val sameAttachment = existingAttachment != null &&
                    existingAttachment.mimeType == attachment.mimeType &&
                    existingAttachment.byteSize == attachment.byteSize &&
                    existingAttachment.sha256 == attachment.sha256 &&
                    existingAttachment.width == attachment.width &&
                    existingAttachment.height == attachment.height
                return@transaction if (
                    existing.peerId == envelope.senderId &&
                    existing.senderId == envelope.senderId &&
                    existing.direction == Direction.Incoming &&
                    sameAttachment
                ) {
                    ReceiveOutcome(
                        accepted = true,
                        duplicate = true,
                        ackEnvelopeId = envelope.id,
                        peerId = envelope.senderId,
                    )
                } else {
                    ReceiveOutcome(accepted = false)
                }
            }
            // Reached only when no message row exists; a tombstoned or processed id here is
            // rejected without an ack, unlike in receive, which acknowledges duplicates.
            if (isFriendRemoveTombstoned(db, envelope.id) || isProcessed(db, envelope.id)) {
                return@transaction ReceiveOutcome(accepted = false)
            }
            // Recorded before the peer and block checks, and kept when those paths return early,
            // because the transaction helper commits on a normal return.
            insertProcessed(db, envelope.id, receivedAt)
            // When the peer table is full and nothing can be pruned, the photo is acknowledged but
            // neither the message nor the attachment row is written.
            if (!ensurePeer(
                    db,
                    envelope.senderId,
                    body.optString(KEY_DISPLAY_NAME),
                    body.optString(KEY_PUBLIC_KEY).takeIf { it.isNotBlank() }
                )
            ) {
                return@transaction ReceiveOutcome(accepted = true, ackEnvelopeId = envelope.id, peerId = envelope.senderId)
            }

            // The knock state is read before anything for this envelope is inserted, so the knock
            // stored below cannot count as an earlier one.
            val existingPeer = readPeer(db, envelope.senderId)
            val hasPendingKnock = hasKnock(db, envelope.senderId, Direction.Incoming, RequestStatus.Pending)
            // Same first-contact rule as createOutgoingMessage, seen from the receiving side: a
            // non-friend with no accepted incoming knock, no knock from us and no message from us.
            val requiresKnock = existingPeer?.friendship != FriendshipState.Friend &&
                !hasKnock(db, envelope.senderId, Direction.Incoming, RequestStatus.Accepted) &&
                !hasKnock(db, envelope.senderId, Direction.Outgoing, null) &&
                !hasOutgoingMessage(db, envelope.senderId)
            // Checked before the presence update, so a blocked sender is not marked nearby or
            // connected here.
            if (existingPeer?.isBlocked == true) {
                return@transaction ReceiveOutcome(accepted = true, ackEnvelopeId = envelope.id, peerId = envelope.senderId)
            }
            if (directPeer) {
                db.update(
                    TABLE_PEERS,
                    ContentValues().apply {
                        put(COL_IS_NEARBY, 1)
                        put(COL_IS_CONNECTED, 1)
                        put(COL_LAST_SEEN_AT, receivedAt)
                    },
                    "$COL_DEVICE_ID = ?",
                    arrayOf(envelope.senderId)
                )
            }
            // While a knock from this peer is already pending, further photos are stored without
            // adding another knock.
            if (requiresKnock && !hasPendingKnock) {
                insertKnock(
                    db,
                    Knock(
                        envelope.id,
                        envelope.senderId,
                        Direction.Incoming,
                        RequestStatus.Pending,
                        "Photo",
                        false,
                        normalizedRemoteTimestamp(envelope.createdAt, receivedAt),
                    )
                )
            }
            // insertOrThrow cannot hit an existing id for this message, since that case returned
            // above; a conflicting photo row would still throw and roll back the whole receipt.
            insertMessage(
                db,
                Message(
                    id = envelope.id,
                    peerId = envelope.senderId,
                    senderId = envelope.senderId,
                    text = "Photo",
                    createdAt = normalizedRemoteTimestamp(envelope.createdAt, receivedAt),
                    direction = Direction.Incoming,
                    delivery = DeliveryState.Delivered,
                    isRead = false,
                    photo = attachment,
                ),
                pruneAfterInsert = false,
            )
            insertPhoto(db, attachment)
            // Pruning runs after both rows exist; the cascade also removes the photo row of any
            // message pruned here.
            prunePeerRows(db, TABLE_MESSAGES, envelope.senderId, MAX_MESSAGES_PER_PEER)
            // Not gated gives a message notification. A newly created knock gives a knock
            // notification only while acceptingKnocks is on. A gated photo arriving while a knock
            // is pending gives none.
            val notification = when {
                !requiresKnock -> IncomingNotification.Message
                !hasPendingKnock && acceptingKnocks -> IncomingNotification.Knock
                else -> IncomingNotification.None
            }
            // storedPhoto is read back after pruning, so it is false if the new message was among
            // those pruned, for example a photo whose timestamp is older than the peer's 10,000
            // newest messages.
            ReceiveOutcome(
                accepted = true,
                ackEnvelopeId = envelope.id,
                notification = notification,
                peerId = envelope.senderId,
                preview = "Photo",
                storedPhoto = readPhoto(db, attachment.messageId) != null,
            )
        }
    }

    /**
     * Returns queued packets oldest first, with rowid breaking ties between equal timestamps; a
     * null peerId returns the whole outbox. Rows stay until markAck or markOutboxFailed deletes
     * them, and the attempts count is only reported, not used to filter.
     */
    @Synchronized
    fun pendingOutbox(peerId: String? = null): List<OutboxItem> {
        val cursor = readableDatabase.query(
            TABLE_OUTBOX,
            arrayOf(COL_ID, COL_PEER_ID, COL_TYPE, COL_PACKET, COL_ATTEMPTS, COL_CREATED_AT),
            peerId?.let { "$COL_PEER_ID = ?" },
            peerId?.let { arrayOf(it) },
            null,
            null,
            "$COL_CREATED_AT ASC, rowid ASC"
        )
        return cursor.use {
            buildList {
                while (it.moveToNext()) {
                    add(
                        OutboxItem(
                            id = it.string(COL_ID),
                            peerId = it.string(COL_PEER_ID),
                            type = enumValue(it.string(COL_TYPE), PacketType.Message),
                            packet = it.getBlob(it.getColumnIndexOrThrow(COL_PACKET)),
                            attempts = it.int(COL_ATTEMPTS),
                            createdAt = it.long(COL_CREATED_AT)
                        )
                    )
                }
            }
        }
    }

    /**
     * Counts rows in every table and reports the file size, which is 0 when the path is not a
     * regular file. The integrity text is passed in, so callers can run integrityCheck separately.
     */
    @Synchronized
    fun diagnosticSnapshot(integrity: String? = null): DiagnosticDatabaseSnapshot {
        val db = readableDatabase
        val tables = listOf(
            TABLE_PEERS,
            TABLE_FRIEND_REQUESTS,
            TABLE_KNOCKS,
            TABLE_MESSAGES,
            TABLE_PHOTOS,
            TABLE_OUTBOX,
            TABLE_PROCESSED,
            TABLE_FRIEND_REMOVE_TOMBSTONES,
        )
        return DiagnosticDatabaseSnapshot(
            name = "Main",
            schemaVersion = db.version,
            sizeBytes = databaseFile.takeIf(File::isFile)?.length() ?: 0L,
            tableCounts = tables.associateWith { table ->
                db.rawQuery("SELECT COUNT(*) FROM $table", null).use {
                    if (it.moveToFirst()) it.getInt(0) else 0
                }
            },
            integrity = integrity,
        )
    }

    @Synchronized
    fun integrityCheck(): String =
        readableDatabase.rawQuery("PRAGMA quick_check", null).use {
            if (it.moveToFirst()) it.getString(0) ?: "unknown" else "unknown"
        }

    /**
     * Public form of markAck in its own transaction; it also requires the outbox row to belong to
     * peerId.
     */
    @Synchronized
    fun markAck(envelopeId: String, peerId: String): Boolean = transaction { db -> markAck(db, envelopeId, peerId) }

    /**
     * Increments the counter and nothing more; an unknown id updates no row.
     */
    @Synchronized
    fun markOutboxAttempt(envelopeId: String) {
        writableDatabase.execSQL(
            "UPDATE $TABLE_OUTBOX SET $COL_ATTEMPTS = $COL_ATTEMPTS + 1 WHERE $COL_ID = ?",
            arrayOf(envelopeId)
        )
    }

    /**
     * The type is read before the delete below, since the row that records it is the one being
     * removed. Message and Photo rows and Knock rows are marked Failed; any other type is dropped
     * from the outbox with no status change. An unknown id does nothing.
     */
    @Synchronized
    fun markOutboxFailed(envelopeId: String) = transaction { db ->
        when (outboxType(db, envelopeId)) {
            PacketType.Message, PacketType.Photo -> db.update(
                TABLE_MESSAGES,
                ContentValues().apply { put(COL_DELIVERY, DeliveryState.Failed.name) },
                "$COL_ID = ?",
                arrayOf(envelopeId)
            )
            PacketType.Knock -> db.update(
                TABLE_KNOCKS,
                ContentValues().apply { put(COL_DELIVERY, DeliveryState.Failed.name) },
                "$COL_ID = ?",
                arrayOf(envelopeId)
            )
            else -> Unit
        }
        db.delete(TABLE_OUTBOX, "$COL_ID = ?", arrayOf(envelopeId))
    }

    /**
     * Blocked peers are left out; the order follows whatever SQLite returns, since no ORDER BY is
     * given.
     */
    @Synchronized
    fun peerIds(): List<String> = readableDatabase.query(
        TABLE_PEERS,
        arrayOf(COL_DEVICE_ID),
        "$COL_IS_BLOCKED = 0",
        null,
        null,
        null,
        null
    ).use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.string(COL_DEVICE_ID)) } }

    /**
     * The join requires the photo to belong to a message stored under the given peer, so a
     * matching message id from another peer returns false.
     */
    @Synchronized
    fun hasStoredPhoto(messageId: String, peerId: String): Boolean = readableDatabase.rawQuery(
        "SELECT 1 FROM $TABLE_PHOTOS p JOIN $TABLE_MESSAGES m ON m.$COL_ID = p.$COL_MESSAGE_ID " +
            "WHERE p.$COL_MESSAGE_ID = ? AND m.$COL_PEER_ID = ? LIMIT 1",
        arrayOf(messageId, peerId)
    ).use { it.moveToFirst() }

    /**
     * Collects every local_path recorded in photos; equal paths collapse into one set entry.
     */
    @Synchronized
    fun storedPhotoPaths(): Set<String> = readableDatabase.query(
        TABLE_PHOTOS,
        arrayOf(COL_LOCAL_PATH),
        null,
        null,
        null,
        null,
        null,
    ).use { cursor ->
        buildSet { while (cursor.moveToNext()) add(cursor.string(COL_LOCAL_PATH)) }
    }

    /**
     * Stores an incoming request as Pending and moves the friendship to IncomingPending. An
     * existing friendship, or an incoming request that is already pending from the same peer,
     * leaves everything as is and returns an accepted outcome with no notification.
     */
    private fun receiveFriendRequest(
        db: SQLiteDatabase,
        envelope: WireEnvelope,
        body: JSONObject
    ): ReceiveOutcome {
        val peer = readPeer(db, envelope.senderId)
        if (peer?.friendship == FriendshipState.Friend) {
            return ReceiveOutcome(accepted = true, peerId = envelope.senderId)
        }
        if (hasPendingFriendRequest(db, envelope.senderId, Direction.Incoming)) {
            return ReceiveOutcome(accepted = true, peerId = envelope.senderId)
        }
        // The request id comes from the body, else the envelope id; insertFriendRequest ignores an
        // id that already exists and then prunes the peer's request history.
        insertFriendRequest(
            db,
            FriendRequest(
                id = body.optString(KEY_REQUEST_ID).ifBlank { envelope.id },
                peerId = envelope.senderId,
                direction = Direction.Incoming,
                status = RequestStatus.Pending,
                message = body.optString(KEY_MESSAGE),
                createdAt = envelope.createdAt
            )
        )
        // This replaces an OutgoingPending state too, so crossing requests leave the peer marked
        // IncomingPending while both rows stay Pending.
        updateFriendship(db, envelope.senderId, FriendshipState.IncomingPending)
        // The friend-request notification is gated by acceptingKnocks; the preview falls back to a
        // fixed label when the message is blank.
        return ReceiveOutcome(
            accepted = true,
            notification = if (acceptingKnocks) IncomingNotification.FriendRequest else IncomingNotification.None,
            peerId = envelope.senderId,
            preview = body.optString(KEY_MESSAGE).ifBlank { "Friend request" }
        )
    }

    /**
     * Applies a response only to this device's own outgoing Pending request to the same sender; an
     * unknown, foreign or already resolved request id is ignored with an accepted outcome.
     */
    private fun receiveFriendResponse(
        db: SQLiteDatabase,
        envelope: WireEnvelope,
        body: JSONObject
    ): ReceiveOutcome {
        // A missing accepted field counts as false, so the request is recorded as Rejected.
        val accepted = body.optBoolean(KEY_ACCEPTED, false)
        val requestId = body.optString(KEY_REQUEST_ID).takeIf { it.isNotBlank() }
        val request = requestId?.let { readFriendRequest(db, it) }
            ?.takeIf { it.peerId == envelope.senderId && it.direction == Direction.Outgoing && it.status == RequestStatus.Pending }
            ?: return ReceiveOutcome(accepted = true, peerId = envelope.senderId)

        db.update(
            TABLE_FRIEND_REQUESTS,
            ContentValues().apply {
                put(COL_STATUS, if (accepted) RequestStatus.Accepted.name else RequestStatus.Rejected.name)
            },
            "$COL_ID = ?",
            arrayOf(request.id)
        )
        val currentFriendship = readPeer(db, envelope.senderId)?.friendship
        // An acceptance, or an existing friendship, gives Friend. A rejection keeps
        // IncomingPending when that peer also has a request pending towards this device, else
        // None.
        val nextFriendship = when {
            accepted || currentFriendship == FriendshipState.Friend -> FriendshipState.Friend
            hasPendingFriendRequest(db, envelope.senderId, Direction.Incoming) -> FriendshipState.IncomingPending
            else -> FriendshipState.None
        }
        updateFriendship(db, envelope.senderId, nextFriendship)
        // Only an acceptance notifies; a rejection returns accepted with no notification or
        // preview.
        return ReceiveOutcome(
            accepted = true,
            notification = if (accepted) IncomingNotification.FriendAccepted else IncomingNotification.None,
            peerId = envelope.senderId,
            preview = if (accepted) "Friend request accepted" else null
        )
    }

    /**
     * Stores an incoming knock, at most five pending per peer. A non-urgent knock beyond that is
     * dropped but still acknowledged by receive. An urgent one first rejects an older pending
     * knock, so the pending count stays at five.
     */
    private fun receiveKnock(
        db: SQLiteDatabase,
        envelope: WireEnvelope,
        body: JSONObject
    ): ReceiveOutcome {
        // Id from the body, else the envelope id; insertKnock ignores a duplicate id and then
        // prunes the peer's knock history, sparing pending incoming knocks.
        val knock = Knock(
            id = body.optString(KEY_KNOCK_ID).ifBlank { envelope.id },
            peerId = envelope.senderId,
            direction = Direction.Incoming,
            status = RequestStatus.Pending,
            message = body.optString(KEY_MESSAGE),
            urgent = body.optBoolean(KEY_URGENT, false),
            createdAt = envelope.createdAt
        )
        // Example: with five pending knocks, two urgent and three not, an urgent arrival rejects
        // the oldest non-urgent one and is inserted; if all five were urgent, the oldest urgent
        // one would be rejected instead.
        val pendingCount = countPendingIncomingKnocks(db, envelope.senderId)
        if (pendingCount >= MAX_PENDING_INCOMING_KNOCKS) {
            if (!knock.urgent) {
                return ReceiveOutcome(accepted = true, peerId = envelope.senderId)
            }
            // An urgent knock displaces the oldest pending one, preferring non-urgent knocks.
            resolveOldestPendingIncomingKnock(db, envelope.senderId, RequestStatus.Rejected)
        }
        insertKnock(db, knock)
        return ReceiveOutcome(
            accepted = true,
            notification = if (acceptingKnocks) IncomingNotification.Knock else IncomingNotification.None,
            peerId = envelope.senderId,
            preview = knock.message,
            urgent = knock.urgent
        )
    }

    /**
     * Stores an incoming text message and, on first contact with a non-friend, also a pending
     * knock with the same text, so the conversation starts as a knock awaiting the user.
     */
    private fun receiveMessage(
        db: SQLiteDatabase,
        envelope: WireEnvelope,
        body: JSONObject
    ): ReceiveOutcome {
        // The text field is preferred; a blank or missing text falls back to the message field.
        val text = body.optString(KEY_TEXT).ifBlank { body.optString(KEY_MESSAGE) }
        val peer = readPeer(db, envelope.senderId)
        val hasPendingKnock = hasKnock(db, envelope.senderId, Direction.Incoming, RequestStatus.Pending)
        // Unlike receivePhoto, a pending knock already blocks a new one here. Example: a
        // stranger's first message creates a knock; a second while it is pending creates none;
        // after acceptKnock, later messages are no longer gated.
        val requiresKnock = peer?.friendship != FriendshipState.Friend &&
            !hasKnock(db, envelope.senderId, Direction.Incoming, RequestStatus.Accepted) &&
            !hasKnock(db, envelope.senderId, Direction.Outgoing, null) &&
            !hasOutgoingMessage(db, envelope.senderId) &&
            !hasPendingKnock
        // The message id comes from the body, else the envelope id, and a duplicate id is ignored.
        // The knock below always uses the envelope id, so the two ids can differ.
        insertMessage(
            db,
            Message(
                id = body.optString(KEY_MESSAGE_ID).ifBlank { envelope.id },
                peerId = envelope.senderId,
                senderId = envelope.senderId,
                text = text,
                createdAt = envelope.createdAt,
                direction = Direction.Incoming,
                delivery = DeliveryState.Delivered,
                isRead = false
            ),
            ignoreConflict = true,
            pruneAfterInsert = true,
        )
        if (requiresKnock) {
            insertKnock(
                db,
                Knock(
                    id = envelope.id,
                    peerId = envelope.senderId,
                    direction = Direction.Incoming,
                    status = RequestStatus.Pending,
                    message = text,
                    urgent = false,
                    createdAt = envelope.createdAt
                )
            )
        }
        return ReceiveOutcome(
            accepted = true,
            notification = if (requiresKnock && acceptingKnocks) {
                // A new knock notifies only while acceptingKnocks is on; a gated message with
                // knocks off, or any message while a knock is pending, is stored silently.
                IncomingNotification.Knock
            } else if (hasPendingKnock || requiresKnock) {
                IncomingNotification.None
            } else {
                IncomingNotification.Message
            },
            peerId = envelope.senderId,
            preview = text
        )
    }

    /**
     * A null status matches knocks of any status. Example: hasKnock(db, id, Direction.Outgoing,
     * null) is true once any outgoing knock exists, even a dismissed one.
     */
    private fun hasKnock(
        db: SQLiteDatabase,
        peerId: String,
        direction: Direction,
        status: RequestStatus?
    ): Boolean {
        // The status clause and the third bind argument are added together, so placeholders and
        // arguments always line up.
        val statusSql = status?.let { " AND $COL_STATUS = ?" }.orEmpty()
        val args = if (status == null) arrayOf(peerId, direction.name) else arrayOf(peerId, direction.name, status.name)
        return db.rawQuery(
            "SELECT 1 FROM $TABLE_KNOCKS WHERE $COL_PEER_ID = ? AND $COL_DIRECTION = ?$statusSql LIMIT 1",
            args
        ).use { it.moveToFirst() }
    }

    /**
     * Any outgoing message counts, whatever its delivery state, including failed ones.
     */
    private fun hasOutgoingMessage(db: SQLiteDatabase, peerId: String): Boolean =
        db.rawQuery(
            "SELECT 1 FROM $TABLE_MESSAGES WHERE $COL_PEER_ID = ? AND $COL_DIRECTION = ? LIMIT 1",
            arrayOf(peerId, Direction.Outgoing.name)
        ).use { it.moveToFirst() }

    private fun countPendingIncomingKnocks(db: SQLiteDatabase, peerId: String): Int =
        db.rawQuery(
            "SELECT COUNT(*) FROM $TABLE_KNOCKS " +
                "WHERE $COL_PEER_ID = ? AND $COL_DIRECTION = ? AND $COL_STATUS = ?",
            arrayOf(peerId, Direction.Incoming.name, RequestStatus.Pending.name)
        ).use { cursor -> if (cursor.moveToFirst()) cursor.getInt(0) else 0 }

    /**
     * Picks the oldest pending incoming knock for the peer, non-urgent first, then by timestamp,
     * then by id, and sets it to the given status. Does nothing when none is pending.
     */
    private fun resolveOldestPendingIncomingKnock(
        db: SQLiteDatabase,
        peerId: String,
        status: RequestStatus,
    ) {
        val oldestId = db.query(
            TABLE_KNOCKS,
            arrayOf(COL_ID),
            "$COL_PEER_ID = ? AND $COL_DIRECTION = ? AND $COL_STATUS = ?",
            arrayOf(peerId, Direction.Incoming.name, RequestStatus.Pending.name),
            null,
            null,
            "$COL_URGENT ASC, $COL_CREATED_AT ASC, $COL_ID ASC",
            "1",
        ).use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        } ?: return
        // The WHERE repeats the pending filter, so the row only changes if it is still an incoming
        // pending knock.
        db.update(
            TABLE_KNOCKS,
            ContentValues().apply { put(COL_STATUS, status.name) },
            "$COL_ID = ? AND $COL_DIRECTION = ? AND $COL_STATUS = ?",
            arrayOf(oldestId, Direction.Incoming.name, RequestStatus.Pending.name),
        )
    }

    private fun receiveAck(
        db: SQLiteDatabase,
        envelope: WireEnvelope,
        body: JSONObject
    ): ReceiveOutcome {
        // The acknowledged id comes from envelopeId, else ackId; if both are blank, nothing is
        // marked.
        val ackId = body.optString(KEY_ENVELOPE_ID)
            .ifBlank { body.optString(KEY_ACK_ID) }
            .takeIf { it.isNotBlank() }
        // acknowledgedEnvelopeId is set only when markAck really cleared an outbox row, so a
        // repeated ack or one for an unknown id reports null.
        val ackedEnvelopeId = ackId?.takeIf { markAck(db, it, envelope.senderId) }
        return ReceiveOutcome(
            accepted = true,
            peerId = envelope.senderId,
            acknowledgedEnvelopeId = ackedEnvelopeId
        )
    }

    /**
     * Returns false without changes when no outbox row has this id or the row is addressed to
     * another peer, so one peer cannot settle another peer's packets.
     */
    private fun markAck(db: SQLiteDatabase, envelopeId: String, peerId: String): Boolean {
        val outboxItem = outboxMetadata(db, envelopeId) ?: return false
        if (outboxItem.peerId != peerId) return false
        when (outboxItem.type) {
            // Photo packets update the messages table too, since a photo is stored as a message
            // row.
            PacketType.Message, PacketType.Photo -> db.update(
                TABLE_MESSAGES,
                ContentValues().apply { put(COL_DELIVERY, DeliveryState.Delivered.name) },
                "$COL_ID = ?",
                arrayOf(envelopeId)
            )
            PacketType.Knock -> db.update(
                TABLE_KNOCKS,
                ContentValues().apply { put(COL_DELIVERY, DeliveryState.Delivered.name) },
                "$COL_ID = ?",
                arrayOf(envelopeId)
            )
            else -> Unit
        }
        // Deleting the row settles the packet: pendingOutbox no longer returns it and a later ack
        // for the same id returns false.
        db.delete(TABLE_OUTBOX, "$COL_ID = ?", arrayOf(envelopeId))
        return true
    }

    private fun outboxType(db: SQLiteDatabase, envelopeId: String): PacketType? =
        outboxMetadata(db, envelopeId)?.type

    /**
     * Reads type and peer of one outbox row, or null when the id is not queued; an unknown type
     * name reads as Message.
     */
    private fun outboxMetadata(db: SQLiteDatabase, envelopeId: String): OutboxMetadata? {
        return db.query(
            TABLE_OUTBOX,
            arrayOf(COL_TYPE, COL_PEER_ID),
            "$COL_ID = ?",
            arrayOf(envelopeId),
            null,
            null,
            null,
            "1"
        ).use { cursor ->
            if (!cursor.moveToFirst()) return@use null
            OutboxMetadata(
                type = enumValue(cursor.string(COL_TYPE), PacketType.Message),
                peerId = cursor.string(COL_PEER_ID)
            )
        }
    }

    /**
     * Missing or blank fields leave the stored values as they are. A present capabilities array
     * replaces the stored set completely, and non-string entries are skipped. is_connected is not
     * touched, and only a direct peer is marked nearby.
     */
    private fun updatePeerProfile(db: SQLiteDatabase, deviceId: String, body: JSONObject, seenAt: Long, directPeer: Boolean) {
        val values = ContentValues().apply {
            body.optString(KEY_DISPLAY_NAME).takeIf { it.isNotBlank() }?.let { put(COL_DISPLAY_NAME, it) }
            body.optString(KEY_PUBLIC_KEY).takeIf { it.isNotBlank() }?.let { put(COL_PUBLIC_KEY, it) }
            body.optString(KEY_ENCRYPTION_PUBLIC_KEY).takeIf { it.isNotBlank() }
                ?.let { put(COL_ENCRYPTION_PUBLIC_KEY, it) }
            // The array is rebuilt from scratch, so an array holding only non-string values stores
            // an empty set.
            body.optJSONArray(KEY_CAPABILITIES)?.let { array ->
                val capabilities = mutableSetOf<String>()
                for (index in 0 until array.length()) {
                    array.opt(index).let { value ->
                        if (value is String) capabilities += value
                    }
                }
                // encodeCapabilities sorts before writing, so the same set always produces the
                // same stored text.
                put(COL_CAPABILITIES, encodeCapabilities(capabilities))
            }
            if (directPeer) {
                put(COL_IS_NEARBY, 1)
                put(COL_LAST_SEEN_AT, seenAt)
            }
        }
        // An empty ContentValues is passed when nothing applies, for example a body with no usable
        // fields from an indirect peer.
        db.update(TABLE_PEERS, values, "$COL_DEVICE_ID = ?", arrayOf(deviceId))
    }

    /**
     * Creates the peer row if needed and writes the flag without any friendship or block check.
     */
    private fun setPeerFlag(peerId: String, column: String, enabled: Boolean) = transaction { db ->
        if (!ensurePeer(db, peerId)) return@transaction
        val values = ContentValues().apply { put(column, enabled.asInt()) }
        db.update(TABLE_PEERS, values, "$COL_DEVICE_ID = ?", arrayOf(peerId))
    }

    /**
     * Writes the friendship through ensurePeer, so the peer is created if absent. A blocked peer
     * keeps its state unless the new state is Blocked; setBlocked writes the column directly
     * instead of calling this.
     */
    private fun updateFriendship(db: SQLiteDatabase, peerId: String, friendship: FriendshipState) {
        if (!ensurePeer(db, peerId)) return
        val current = readPeer(db, peerId)
        if (current?.isBlocked == true && friendship != FriendshipState.Blocked) return
        db.update(
            TABLE_PEERS,
            ContentValues().apply { put(COL_FRIENDSHIP, friendship.name) },
            "$COL_DEVICE_ID = ?",
            arrayOf(peerId)
        )
    }

    /**
     * True when at least one request in the given direction is still Pending for the peer.
     */
    private fun hasPendingFriendRequest(db: SQLiteDatabase, peerId: String, direction: Direction): Boolean =
        db.query(
            TABLE_FRIEND_REQUESTS,
            arrayOf("1"),
            "$COL_PEER_ID = ? AND $COL_DIRECTION = ? AND $COL_STATUS = ?",
            arrayOf(peerId, direction.name, RequestStatus.Pending.name),
            null,
            null,
            null,
            "1"
        ).use { it.moveToFirst() }

    /**
     * Returns true when the peer row exists after the call. An existing row gets only the
     * non-blank name and keys passed in. A new row is inserted only if the table is under 500
     * peers, after one pruning attempt; if every stored peer is protected from pruning, it returns
     * false and nothing is written.
     */
    private fun ensurePeer(
        db: SQLiteDatabase,
        deviceId: String,
        displayName: String = "",
        publicKey: String? = null,
        encryptionPublicKey: String? = null,
    ): Boolean {
        if (peerExists(db, deviceId)) {
            val values = ContentValues().apply {
                if (displayName.isNotBlank()) put(COL_DISPLAY_NAME, displayName)
                if (!publicKey.isNullOrBlank()) put(COL_PUBLIC_KEY, publicKey)
                if (!encryptionPublicKey.isNullOrBlank()) put(COL_ENCRYPTION_PUBLIC_KEY, encryptionPublicKey)
            }
            if (values.size() > 0) {
                db.update(TABLE_PEERS, values, "$COL_DEVICE_ID = ?", arrayOf(deviceId))
            }
            return true
        }

        // Counted twice because pruning removes at most one peer and may remove none.
        if (peerCount(db) >= MAX_STORED_PEERS) pruneOldestUntrustedPeer(db)
        if (peerCount(db) >= MAX_STORED_PEERS) return false

        val values = ContentValues().apply {
            put(COL_DEVICE_ID, deviceId)
            // New peers get the fallback name when no name is given; every other column takes its
            // table default.
            put(COL_DISPLAY_NAME, displayName.ifBlank { fallbackName(deviceId) })
            if (!publicKey.isNullOrBlank()) put(COL_PUBLIC_KEY, publicKey) else putNull(COL_PUBLIC_KEY)
            if (!encryptionPublicKey.isNullOrBlank()) put(COL_ENCRYPTION_PUBLIC_KEY, encryptionPublicKey)
            else putNull(COL_ENCRYPTION_PUBLIC_KEY)
            put(COL_FRIENDSHIP, FriendshipState.None.name)
        }
        return db.insert(TABLE_PEERS, null, values) != -1L
    }

    private fun peerCount(db: SQLiteDatabase): Int = db.rawQuery(
        "SELECT COUNT(*) FROM $TABLE_PEERS",
        null
    ).use { cursor -> if (cursor.moveToFirst()) cursor.getInt(0) else 0 }

    /**
     * Deletes one peer that is a stranger or has an incoming request only, is not blocked, not
     * connected and has nothing queued in the outbox, preferring peers not nearby and then the
     * oldest sighting. Friends, outgoing-pending and blocked peers are never chosen, and the
     * cascade removes the deleted peer's history.
     */
    private fun pruneOldestUntrustedPeer(db: SQLiteDatabase) {
        db.execSQL(
            "DELETE FROM $TABLE_PEERS WHERE $COL_DEVICE_ID = (" +
                "SELECT p.$COL_DEVICE_ID " +
                "FROM $TABLE_PEERS p " +
                "WHERE p.$COL_FRIENDSHIP IN (?, ?) " +
                "AND p.$COL_IS_BLOCKED = 0 " +
                "AND p.$COL_IS_CONNECTED = 0 " +
                "AND NOT EXISTS (SELECT 1 FROM $TABLE_OUTBOX o WHERE o.$COL_PEER_ID = p.$COL_DEVICE_ID) " +
                "ORDER BY p.$COL_IS_NEARBY ASC, p.$COL_LAST_SEEN_AT ASC LIMIT 1)",
            arrayOf(FriendshipState.None.name, FriendshipState.IncomingPending.name)
        )
    }

    private fun peerExists(db: SQLiteDatabase, deviceId: String): Boolean =
        db.query(TABLE_PEERS, arrayOf("1"), "$COL_DEVICE_ID = ?", arrayOf(deviceId), null, null, null, "1")
            .use { it.moveToFirst() }

    private fun insertFriendRequest(
        db: SQLiteDatabase,
        request: FriendRequest,
        pruneAfterInsert: Boolean = true,
    ) {
        // A request id that already exists is ignored, so repeated delivery cannot duplicate it.
        db.insertWithOnConflict(
            TABLE_FRIEND_REQUESTS,
            null,
            ContentValues().apply {
                put(COL_ID, request.id)
                put(COL_PEER_ID, request.peerId)
                put(COL_DIRECTION, request.direction.name)
                put(COL_STATUS, request.status.name)
                put(COL_MESSAGE, request.message)
                put(COL_CREATED_AT, request.createdAt)
            },
            SQLiteDatabase.CONFLICT_IGNORE
        )
        if (pruneAfterInsert) {
            prunePeerRows(db, TABLE_FRIEND_REQUESTS, request.peerId, MAX_REQUEST_HISTORY_PER_PEER)
        }
    }

    private fun insertKnock(db: SQLiteDatabase, knock: Knock, pruneAfterInsert: Boolean = true) {
        // A duplicate knock id is ignored; delivery is written as NULL when the knock has none.
        db.insertWithOnConflict(
            TABLE_KNOCKS,
            null,
            ContentValues().apply {
                put(COL_ID, knock.id)
                put(COL_PEER_ID, knock.peerId)
                put(COL_DIRECTION, knock.direction.name)
                put(COL_STATUS, knock.status.name)
                put(COL_MESSAGE, knock.message)
                put(COL_URGENT, knock.urgent.asInt())
                put(COL_CREATED_AT, knock.createdAt)
                knock.delivery?.let { put(COL_DELIVERY, it.name) } ?: putNull(COL_DELIVERY)
            },
            SQLiteDatabase.CONFLICT_IGNORE
        )
        if (pruneAfterInsert) {
            prunePeerRows(db, TABLE_KNOCKS, knock.peerId, MAX_KNOCK_HISTORY_PER_PEER)
        }
    }

    /**
     * The photo field of the message is not written here; insertPhoto stores attachments
     * separately.
     */
    private fun insertMessage(
        db: SQLiteDatabase,
        message: Message,
        ignoreConflict: Boolean = false,
        pruneAfterInsert: Boolean = true,
    ) {
        val values = ContentValues().apply {
            put(COL_ID, message.id)
            put(COL_PEER_ID, message.peerId)
            put(COL_SENDER_ID, message.senderId)
            put(COL_TEXT, message.text)
            put(COL_CREATED_AT, message.createdAt)
            put(COL_DIRECTION, message.direction.name)
            put(COL_DELIVERY, message.delivery.name)
            put(COL_IS_READ, message.isRead.asInt())
        }
        // Incoming text uses ignoreConflict, while the outgoing and photo paths throw on a
        // duplicate id so their transaction rolls back.
        if (ignoreConflict) {
            db.insertWithOnConflict(TABLE_MESSAGES, null, values, SQLiteDatabase.CONFLICT_IGNORE)
        } else {
            db.insertOrThrow(TABLE_MESSAGES, null, values)
        }
        if (pruneAfterInsert) {
            prunePeerRows(db, TABLE_MESSAGES, message.peerId, MAX_MESSAGES_PER_PEER)
        }
    }

    /**
     * All callers shown use the default, so a duplicate message_id throws.
     */
    private fun insertPhoto(
        db: SQLiteDatabase,
        attachment: PhotoAttachment,
        ignoreConflict: Boolean = false,
    ) {
        val values = ContentValues().apply {
            put(COL_MESSAGE_ID, attachment.messageId)
            put(COL_LOCAL_PATH, attachment.localPath)
            put(COL_MIME_TYPE, attachment.mimeType)
            put(COL_BYTE_SIZE, attachment.byteSize)
            put(COL_SHA256, attachment.sha256)
            put(COL_WIDTH, attachment.width)
            put(COL_HEIGHT, attachment.height)
        }
        if (ignoreConflict) {
            db.insertWithOnConflict(TABLE_PHOTOS, null, values, SQLiteDatabase.CONFLICT_IGNORE)
        } else {
            db.insertOrThrow(TABLE_PHOTOS, null, values)
        }
    }

    /**
     * The row id is the envelope id and a duplicate throws, rolling back the caller's transaction;
     * attempts starts at 0.
     */
    private fun insertOutbox(db: SQLiteDatabase, peerId: String, packet: EncodedEnvelope) {
        db.insertOrThrow(
            TABLE_OUTBOX,
            null,
            ContentValues().apply {
                put(COL_ID, packet.envelope.id)
                put(COL_PEER_ID, peerId)
                put(COL_TYPE, packet.envelope.type.name)
                put(COL_PACKET, packet.bytes)
                put(COL_ATTEMPTS, 0)
                put(COL_CREATED_AT, packet.envelope.createdAt)
            }
        )
    }

    private fun insertProcessed(db: SQLiteDatabase, envelopeId: String, processedAt: Long) {
        db.insertOrThrow(
            TABLE_PROCESSED,
            null,
            ContentValues().apply {
                put(COL_ENVELOPE_ID, envelopeId)
                put(COL_PROCESSED_AT, processedAt)
            }
        )
        // Keeps only the 5,000 most recently inserted ids by rowid, not by processed_at. Example:
        // the 5,001st insert deletes the oldest row, after which that id would be accepted again
        // unless it is tombstoned.
        db.execSQL(
            "DELETE FROM $TABLE_PROCESSED WHERE rowid NOT IN " +
                "(SELECT rowid FROM $TABLE_PROCESSED ORDER BY rowid DESC LIMIT $MAX_PROCESSED_ENVELOPES)"
        )
    }

    private fun insertFriendRemoveTombstone(db: SQLiteDatabase, envelopeId: String) {
        db.insertWithOnConflict(
            TABLE_FRIEND_REMOVE_TOMBSTONES,
            null,
            ContentValues().apply { put(COL_ENVELOPE_ID, envelopeId) },
            SQLiteDatabase.CONFLICT_IGNORE
        )
    }

    /**
     * Keeps the newest maxRows rows for the peer by timestamp, then rowid. Guarded rows are never
     * deleted but still count in the kept window. Example: 210 knocks with three pending incoming
     * among the oldest ten leaves 203 rows, not 200.
     */
    private fun prunePeerRows(db: SQLiteDatabase, table: String, peerId: String, maxRows: Int) {
        // Rows still pending locally or queued in the outbox are never pruned.
        val unresolvedGuard = when (table) {
            // Pending requests and those whose id is still in the outbox are exempt.
            TABLE_FRIEND_REQUESTS ->
                " AND $COL_STATUS != '${RequestStatus.Pending.name}'" +
                    " AND $COL_ID NOT IN (SELECT $COL_ID FROM $TABLE_OUTBOX)"
            // Pending incoming knocks wait for the user and are exempt, as are knocks whose id is
            // still queued.
            TABLE_KNOCKS ->
                " AND NOT ($COL_DIRECTION = '${Direction.Incoming.name}' AND $COL_STATUS = '${RequestStatus.Pending.name}')" +
                    " AND $COL_ID NOT IN (SELECT $COL_ID FROM $TABLE_OUTBOX)"
            TABLE_MESSAGES ->
                " AND $COL_ID NOT IN (SELECT $COL_ID FROM $TABLE_OUTBOX)"
            else -> ""
        }
        // Enum names are inlined into the guard as literals; the peer id is bound twice, once for
        // the outer delete and once for the window subquery.
        db.execSQL(
            "DELETE FROM $table WHERE $COL_PEER_ID = ?$unresolvedGuard AND rowid NOT IN (" +
                "SELECT rowid FROM $table WHERE $COL_PEER_ID = ? " +
                "ORDER BY $COL_CREATED_AT DESC, rowid DESC LIMIT $maxRows" +
                ")",
            arrayOf(peerId, peerId)
        )
    }

    private fun isProcessed(db: SQLiteDatabase, envelopeId: String): Boolean =
        db.query(TABLE_PROCESSED, arrayOf("1"), "$COL_ENVELOPE_ID = ?", arrayOf(envelopeId), null, null, null, "1")
            .use { it.moveToFirst() }

    private fun isFriendRemoveTombstoned(db: SQLiteDatabase, envelopeId: String): Boolean =
        db.query(
            TABLE_FRIEND_REMOVE_TOMBSTONES,
            arrayOf("1"),
            "$COL_ENVELOPE_ID = ?",
            arrayOf(envelopeId),
            null,
            null,
            null,
            "1",
        ).use { it.moveToFirst() }

    /**
     * Nearby peers first, then favourites, then names in case-insensitive order.
     */
    private fun readPeers(db: SQLiteDatabase): List<Peer> = db.query(
        TABLE_PEERS,
        null,
        null,
        null,
        null,
        null,
        "$COL_IS_NEARBY DESC, $COL_IS_FAVORITE DESC, $COL_DISPLAY_NAME COLLATE NOCASE ASC"
    ).use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.toPeer()) } }

    private fun readPeer(db: SQLiteDatabase, deviceId: String): Peer? = db.query(
        TABLE_PEERS,
        null,
        "$COL_DEVICE_ID = ?",
        arrayOf(deviceId),
        null,
        null,
        null,
        "1"
    ).use { cursor -> if (cursor.moveToFirst()) cursor.toPeer() else null }

    /**
     * Pending requests first, each group newest first.
     */
    private fun readFriendRequests(db: SQLiteDatabase): List<FriendRequest> = db.query(
        TABLE_FRIEND_REQUESTS,
        null,
        null,
        null,
        null,
        null,
        "CASE WHEN $COL_STATUS = '${RequestStatus.Pending.name}' THEN 0 ELSE 1 END, $COL_CREATED_AT DESC"
    ).use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.toFriendRequest()) } }

    private fun readFriendRequest(db: SQLiteDatabase, id: String): FriendRequest? = db.query(
        TABLE_FRIEND_REQUESTS,
        null,
        "$COL_ID = ?",
        arrayOf(id),
        null,
        null,
        null,
        "1"
    ).use { cursor -> if (cursor.moveToFirst()) cursor.toFriendRequest() else null }

    /**
     * Returns the bare message row; no photo is attached here.
     */
    private fun readMessage(db: SQLiteDatabase, id: String): Message? = db.query(
        TABLE_MESSAGES,
        null,
        "$COL_ID = ?",
        arrayOf(id),
        null,
        null,
        null,
        "1",
    ).use { cursor -> if (cursor.moveToFirst()) cursor.toMessage() else null }

    private fun readPhoto(db: SQLiteDatabase, messageId: String): PhotoAttachment? = db.query(
        TABLE_PHOTOS,
        null,
        "$COL_MESSAGE_ID = ?",
        arrayOf(messageId),
        null,
        null,
        null,
        "1",
    ).use { cursor ->
        if (!cursor.moveToFirst()) return@use null
        PhotoAttachment(
            messageId = messageId,
            localPath = cursor.string(COL_LOCAL_PATH),
            mimeType = cursor.string(COL_MIME_TYPE),
            byteSize = cursor.long(COL_BYTE_SIZE),
            sha256 = cursor.string(COL_SHA256),
            width = cursor.int(COL_WIDTH),
            height = cursor.int(COL_HEIGHT),
        )
    }

    /**
     * Pending first, then urgent before non-urgent, then newest first.
     */
    private fun readKnocks(db: SQLiteDatabase): List<Knock> = db.query(
        TABLE_KNOCKS,
        null,
        null,
        null,
        null,
        null,
        "CASE WHEN $COL_STATUS = '${RequestStatus.Pending.name}' THEN 0 ELSE 1 END, " +
            "$COL_URGENT DESC, $COL_CREATED_AT DESC"
    ).use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.toKnock()) } }

    /**
     * Groups messages by peer, oldest first, and attaches photos by message id; peers with no
     * messages get no map entry.
     */
    private fun readMessages(db: SQLiteDatabase): Map<String, List<Message>> {
        val photos = readPhotos(db)
        return db.query(TABLE_MESSAGES, null, null, null, null, null, "$COL_CREATED_AT ASC, rowid ASC")
            .use { cursor ->
                val map = mutableMapOf<String, MutableList<Message>>()
                while (cursor.moveToNext()) {
                    val message = cursor.toMessage()
                    map.getOrPut(message.peerId) { mutableListOf() } += message.copy(
                        photo = photos[message.id],
                    )
                }
                map
            }
    }

    private fun readPhotos(db: SQLiteDatabase): Map<String, PhotoAttachment> =
        db.query(TABLE_PHOTOS, null, null, null, null, null, null).use { cursor ->
            buildMap {
                while (cursor.moveToNext()) {
                    val messageId = cursor.string(COL_MESSAGE_ID)
                    put(
                        messageId,
                        PhotoAttachment(
                            messageId = messageId,
                            localPath = cursor.string(COL_LOCAL_PATH),
                            mimeType = cursor.string(COL_MIME_TYPE),
                            byteSize = cursor.long(COL_BYTE_SIZE),
                            sha256 = cursor.string(COL_SHA256),
                            width = cursor.int(COL_WIDTH),
                            height = cursor.int(COL_HEIGHT),
                        ),
                    )
                }
            }
        }

    /**
     * Commits only when block returns normally; an exception rolls back and propagates. An early
     * labelled return from the block still counts as success, so writes made before it, such as
     * the processed row in receive, are committed.
     */
    private inline fun <T> transaction(block: (SQLiteDatabase) -> T): T {
        val db = writableDatabase
        db.beginTransaction()
        return try {
            block(db).also { db.setTransactionSuccessful() }
        } finally {
            db.endTransaction()
        }
    }

    private fun Cursor.toPeer(): Peer = Peer(
        deviceId = string(COL_DEVICE_ID),
        displayName = string(COL_DISPLAY_NAME),
        publicKey = nullableString(COL_PUBLIC_KEY),
        encryptionPublicKey = nullableString(COL_ENCRYPTION_PUBLIC_KEY),
        isNearby = bool(COL_IS_NEARBY),
        isConnected = bool(COL_IS_CONNECTED),
        lastSeenAt = long(COL_LAST_SEEN_AT),
        friendship = enumValue(string(COL_FRIENDSHIP), FriendshipState.None),
        isFavorite = bool(COL_IS_FAVORITE),
        prominentAlerts = bool(COL_PROMINENT_ALERTS),
        nearbyAlerts = bool(COL_NEARBY_ALERTS),
        isBlocked = bool(COL_IS_BLOCKED),
        capabilities = decodeCapabilities(string(COL_CAPABILITIES)),
        allowFinding = bool(COL_ALLOW_FINDING)
    )

    private fun encodeCapabilities(capabilities: Set<String>): String = JSONArray().apply {
        capabilities.sorted().forEach { put(it) }
    }.toString()

    /**
     * Invalid JSON yields an empty set; only string entries of 1 to 40 characters are kept.
     * Example: ["a", 7, ""] decodes to {"a"}.
     */
    private fun decodeCapabilities(encoded: String): Set<String> = runCatching {
        val array = JSONArray(encoded)
        buildSet {
            for (index in 0 until array.length()) {
                val capability = array.opt(index) as? String ?: continue
                if (capability.length in 1..40) add(capability)
            }
        }
    }.getOrDefault(emptySet())

    private fun Cursor.toFriendRequest(): FriendRequest = FriendRequest(
        id = string(COL_ID),
        peerId = string(COL_PEER_ID),
        direction = enumValue(string(COL_DIRECTION), Direction.Incoming),
        status = enumValue(string(COL_STATUS), RequestStatus.Pending),
        message = string(COL_MESSAGE),
        createdAt = long(COL_CREATED_AT)
    )

    /**
     * An unrecognised or NULL delivery name reads back as null.
     */
    private fun Cursor.toKnock(): Knock = Knock(
        id = string(COL_ID),
        peerId = string(COL_PEER_ID),
        direction = enumValue(string(COL_DIRECTION), Direction.Incoming),
        status = enumValue(string(COL_STATUS), RequestStatus.Pending),
        message = string(COL_MESSAGE),
        urgent = bool(COL_URGENT),
        createdAt = long(COL_CREATED_AT),
        delivery = nullableString(COL_DELIVERY)?.let { value -> DeliveryState.values().firstOrNull { it.name == value } }
    )

    /**
     * Unknown direction names fall back to Incoming and unknown delivery names to Queued.
     */
    private fun Cursor.toMessage(): Message = Message(
        id = string(COL_ID),
        peerId = string(COL_PEER_ID),
        senderId = string(COL_SENDER_ID),
        text = string(COL_TEXT),
        createdAt = long(COL_CREATED_AT),
        direction = enumValue(string(COL_DIRECTION), Direction.Incoming),
        delivery = enumValue(string(COL_DELIVERY), DeliveryState.Queued),
        isRead = bool(COL_IS_READ)
    )

    /**
     * For NOT NULL columns; nullable ones go through nullableString.
     */
    private fun Cursor.string(column: String): String =
        getString(getColumnIndexOrThrow(column))

    private fun Cursor.nullableString(column: String): String? {
        val index = getColumnIndexOrThrow(column)
        return if (isNull(index)) null else getString(index)
    }

    private fun Cursor.int(column: String): Int =
        getInt(getColumnIndexOrThrow(column))

    private fun Cursor.long(column: String): Long =
        getLong(getColumnIndexOrThrow(column))

    private fun Cursor.bool(column: String): Boolean = int(column) != 0

    /**
     * Matches names exactly, case included, and returns the fallback for anything else.
     */
    private inline fun <reified T : Enum<T>> enumValue(value: String, fallback: T): T =
        enumValues<T>().firstOrNull { it.name == value } ?: fallback

    /**
     * Example: device id "a1b2c3d4" gives "Nearby a1b2c3"; an id shorter than six characters is
     * used whole.
     */
    private fun fallbackName(deviceId: String): String = "Nearby ${deviceId.take(6)}"

    private fun Boolean.asInt(): Int = if (this) 1 else 0

    /**
     * Keeps the remote time only inside [receivedAt minus 90 days, receivedAt plus 5 minutes].
     * Example: receivedAt 1,000,000,000 and remote 1,000,400,000 is 400,000 ms ahead, beyond the
     * 300,000 allowed, so 1,000,000,000 is used.
     */
    private fun normalizedRemoteTimestamp(remote: Long, receivedAt: Long): Long =
        remote.takeIf { value ->
            value <= receivedAt + MAX_FUTURE_SKEW_MILLIS &&
                receivedAt - MAX_REMOTE_HISTORY_MILLIS <= value
        } ?: receivedAt

    /**
     * Just enough of an outbox row for markAck and markOutboxFailed to check the peer and choose
     * which table to update.
     */
    private data class OutboxMetadata(val type: PacketType, val peerId: String)

    private companion object {
        const val DATABASE_NAME = "offgrid.db"
        /**
         * Raising this requires a matching guarded step at the end of onUpgrade and the same
         * change in onCreate.
         */
        const val DATABASE_VERSION = 6

        const val TABLE_PEERS = "peers"
        const val TABLE_FRIEND_REQUESTS = "friend_requests"
        const val TABLE_KNOCKS = "knocks"
        const val TABLE_MESSAGES = "messages"
        const val TABLE_PHOTOS = "photos"
        const val TABLE_OUTBOX = "outbox"
        const val TABLE_PROCESSED = "processed"
        const val TABLE_FRIEND_REMOVE_TOMBSTONES = "friend_remove_tombstones"

        const val COL_ID = "id"
        const val COL_DEVICE_ID = "device_id"
        const val COL_DISPLAY_NAME = "display_name"
        const val COL_PUBLIC_KEY = "public_key"
        const val COL_ENCRYPTION_PUBLIC_KEY = "encryption_public_key"
        const val COL_IS_NEARBY = "is_nearby"
        const val COL_IS_CONNECTED = "is_connected"
        const val COL_LAST_SEEN_AT = "last_seen_at"
        const val COL_FRIENDSHIP = "friendship"
        const val COL_IS_FAVORITE = "is_favorite"
        const val COL_PROMINENT_ALERTS = "prominent_alerts"
        const val COL_NEARBY_ALERTS = "nearby_alerts"
        const val COL_IS_BLOCKED = "is_blocked"
        const val COL_CAPABILITIES = "capabilities"
        const val COL_ALLOW_FINDING = "allow_finding"
        const val COL_PEER_ID = "peer_id"
        const val COL_DIRECTION = "direction"
        const val COL_STATUS = "status"
        const val COL_MESSAGE = "message"
        const val COL_CREATED_AT = "created_at"
        const val COL_URGENT = "urgent"
        const val COL_SENDER_ID = "sender_id"
        const val COL_TEXT = "text"
        const val COL_DELIVERY = "delivery"
        const val COL_IS_READ = "is_read"
        const val COL_TYPE = "type"
        const val COL_PACKET = "packet"
        const val COL_ATTEMPTS = "attempts"
        const val COL_ENVELOPE_ID = "envelope_id"
        const val COL_PROCESSED_AT = "processed_at"
        const val COL_MESSAGE_ID = "message_id"
        const val COL_LOCAL_PATH = "local_path"
        const val COL_MIME_TYPE = "mime_type"
        const val COL_BYTE_SIZE = "byte_size"
        const val COL_SHA256 = "sha256"
        const val COL_WIDTH = "width"
        const val COL_HEIGHT = "height"

        /**
         * Per-peer history limits applied by prunePeerRows; rows exempted by its guard may push a
         * peer above them.
         */
        const val MAX_REQUEST_HISTORY_PER_PEER = 100
        const val MAX_KNOCK_HISTORY_PER_PEER = 200
        const val MAX_MESSAGES_PER_PEER = 10_000
        /**
         * Window size for processed; tombstones have no such limit.
         */
        const val MAX_PROCESSED_ENVELOPES = 5_000
        /**
         * Cap checked in ensurePeer before any new peer row is inserted.
         */
        const val MAX_STORED_PEERS = 500
        const val MAX_PENDING_INCOMING_KNOCKS = 5
        /**
         * 5 minutes is 300,000 ms, 90 days is 7,776,000,000 ms; both bound
         * normalizedRemoteTimestamp.
         */
        const val MAX_FUTURE_SKEW_MILLIS = 5 * 60_000L
        const val MAX_REMOTE_HISTORY_MILLIS = 90L * 24 * 60 * 60 * 1000
        const val PHOTO_PREVIEW = "Photo"

        /**
         * Field names read from decoded envelope bodies; renaming one changes what this store
         * accepts from peers.
         */
        const val KEY_ENVELOPE_ID = "envelopeId"
        const val KEY_DISPLAY_NAME = "displayName"
        const val KEY_PUBLIC_KEY = "publicKey"
        const val KEY_ENCRYPTION_PUBLIC_KEY = "encryptionPublicKey"
        const val KEY_CAPABILITIES = "capabilities"
        const val KEY_REQUEST_ID = "requestId"
        const val KEY_KNOCK_ID = "knockId"
        const val KEY_MESSAGE_ID = "messageId"
        const val KEY_ACK_ID = "ackId"
        const val KEY_TEXT = "text"
        const val KEY_MESSAGE = "message"
        const val KEY_URGENT = "urgent"
        const val KEY_ACCEPTED = "accepted"

        /**
         * Names in SharedPreferences; changing them makes the three settings read back as their
         * default of true.
         */
        const val PREFERENCES_NAME = "offgrid_backend"
        const val PREF_ACCEPTING_KNOCKS = "accepting_knocks"
        const val PREF_FRIEND_ALERTS = "friend_alerts"
        const val PREF_NEARBY_ALERTS = "nearby_alerts"
    }
}

/**
 * Builds one conversation per peer that has messages or urgent knocks, newest first with peer id
 * breaking ties. Only urgent knocks are considered, for both the preview and the queued flag.
 */
fun computeConversations(
    messages: Map<String, List<Message>>,
    knocks: List<Knock> = emptyList()
): List<Conversation> {
    // Despite its name, the map holds every urgent knock per peer; the latest one is chosen below.
    val latestKnockByPeer = knocks
        .filter { it.urgent }
        .groupBy(Knock::peerId)
    return (messages.keys + latestKnockByPeer.keys)
        .map { peerId ->
            val messageItems = messages[peerId].orEmpty()
            val latestMessage = messageItems.maxWithOrNull(
                compareBy<Message> { it.createdAt }.thenBy { it.id },
            )
            val latestKnock = latestKnockByPeer[peerId].orEmpty()
                .maxWithOrNull(compareBy<Knock> { it.createdAt }.thenBy { it.id })
            // Only a peer key with an empty message list and no urgent knocks yields no
            // conversation.
            if (latestMessage == null && latestKnock == null) return@map null

            // An urgent knock at least as recent as the latest message takes over the preview.
            val useKnock = latestKnock != null && (latestMessage == null || latestKnock.createdAt >= latestMessage.createdAt)
            // Example: a message at 100 and an urgent knock at 100 show the knock, since ties
            // favour it; a message at 101 would show the message text.
            val preview = when {
                useKnock -> "Urgent alert: ${latestKnock.message}"
                latestMessage != null -> latestMessage.text
                else -> ""
            }
            Conversation(
                peerId = peerId,
                latestMessage = preview,
                latestAt = if (useKnock) latestKnock.createdAt else latestMessage?.createdAt ?: 0L,
                unreadCount = messageItems.count { it.direction == Direction.Incoming && !it.isRead },
                hasQueuedMessages = messageItems.any {
                    it.direction == Direction.Outgoing && it.delivery == DeliveryState.Queued
                } || latestKnockByPeer[peerId].orEmpty().any {
                    it.direction == Direction.Outgoing && it.delivery == DeliveryState.Queued
                },
            )
        }
        .filterNotNull()
        .sortedWith(compareByDescending<Conversation> { it.latestAt }.thenBy { it.peerId })
}

/*
 * Keeps mesh packets in SQLite, along with a record of which peers each packet has already been
 * sent to. Packets are keyed by origin id plus envelope id, and forward rows hang off them with
 * cascading deletes. remember() merges incoming copies, forwardCandidates() and markForwarded()
 * drive relaying to one peer, and remove() and prune() delete rows and hand back owned photo paths
 * so the caller can delete the files. Each of the store's own public methods is @Synchronized on
 * the instance, and multi-step writes run inside one transaction through transaction().
 */
package com.raldera.nearby.backend

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.File

/**
 * Opens the helper on the application context, so the store does not hold an Activity;
 * databaseName can be overridden, for example to keep a separate file in tests.
 */
class MeshStore(
    context: Context,
    databaseName: String = DATABASE_NAME,
) : SQLiteOpenHelper(context.applicationContext, databaseName, null, DATABASE_VERSION) {
    /**
     * Used only to report the file size in diagnosticDatabaseSnapshot().
     */
    private val databaseFile = context.applicationContext.getDatabasePath(databaseName)

    override fun onConfigure(db: SQLiteDatabase) {
        super.onConfigure(db)
        // SQLite leaves foreign keys off per connection; without this, ON DELETE CASCADE would not
        // fire, and deleting a packet in remove() or prune() would leave its forward rows behind.
        db.setForeignKeyConstraintsEnabled(true)
    }

    override fun onCreate(db: SQLiteDatabase) {
        // One row per packet. The type is stored as the enum name, booleans as 0/1, and the two
        // ack columns are null unless the packet acknowledges another one.
        db.execSQL(
            """
            CREATE TABLE $TABLE_PACKETS (
                $COL_ORIGIN_ID TEXT NOT NULL,
                $COL_ENVELOPE_ID TEXT NOT NULL,
                $COL_RECIPIENT_ID TEXT NOT NULL,
                $COL_TYPE TEXT NOT NULL,
                $COL_PACKET BLOB NOT NULL,
                $COL_ORIGIN_PUBLIC_KEY TEXT NOT NULL,
                $COL_HOP_COUNT INTEGER NOT NULL,
                $COL_EXPIRES_AT INTEGER NOT NULL,
                $COL_RECEIVED_FROM TEXT,
                $COL_PHOTO_PATH TEXT,
                $COL_OWNS_PHOTO INTEGER NOT NULL DEFAULT 0,
                $COL_GENERATED INTEGER NOT NULL DEFAULT 0,
                $COL_ACK_ORIGIN_ID TEXT,
                $COL_ACK_ENVELOPE_ID TEXT,
                $COL_STORED_AT INTEGER NOT NULL,
                PRIMARY KEY($COL_ORIGIN_ID, $COL_ENVELOPE_ID)
            )
            """.trimIndent(),
        )
        // One row per packet and peer it was sent to or received from; the composite primary key
        // makes a repeat of the same pair a conflict, which insertForward ignores.
        db.execSQL(
            """
            CREATE TABLE $TABLE_FORWARDS (
                $COL_ORIGIN_ID TEXT NOT NULL,
                $COL_ENVELOPE_ID TEXT NOT NULL,
                $COL_PEER_ID TEXT NOT NULL,
                $COL_FORWARDED_AT INTEGER NOT NULL,
                PRIMARY KEY($COL_ORIGIN_ID, $COL_ENVELOPE_ID, $COL_PEER_ID),
                FOREIGN KEY($COL_ORIGIN_ID, $COL_ENVELOPE_ID)
                    REFERENCES $TABLE_PACKETS($COL_ORIGIN_ID, $COL_ENVELOPE_ID) ON DELETE CASCADE
            )
            """.trimIndent(),
        )
        // Serves prune() and the expires_at filters used by the candidate, stats and diagnostic
        // queries.
        db.execSQL("CREATE INDEX idx_mesh_packets_expiry ON $TABLE_PACKETS($COL_EXPIRES_AT, $COL_STORED_AT)")
        // Lets findAck() look up an ack by the key it acknowledges without scanning the table.
        db.execSQL("CREATE INDEX idx_mesh_ack_target ON $TABLE_PACKETS($COL_ACK_ORIGIN_ID, $COL_ACK_ENVELOPE_ID)")
        // Supports looking up forward rows by peer when forwardCandidates() joins on peer_id.
        db.execSQL("CREATE INDEX idx_mesh_forwards_peer ON $TABLE_FORWARDS($COL_PEER_ID)")
    }

    /**
     * With DATABASE_VERSION at 1, no upgrade steps are defined.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    /**
     * Merges one received or generated copy into the store and reports what happened. Same key
     * with different content gives Conflict, and nothing is written. Fewer hops gives BetterRoute.
     * Anything else gives Duplicate. Example: stored hops 3 expiring at 1000, incoming hops 1
     * expiring at 1200 from peer B: the row becomes hops 1 expiring at 1000, old forward rows are
     * cleared, and B is recorded as a forward.
     */
    @Synchronized
    fun remember(
        record: MeshPacketRecord,
        now: Long,
        receivedFromPeerId: String? = record.receivedFromPeerId,
    ): MeshRememberResult = transaction { db ->
        val existing = readRecord(db, record.key)
        val result = when {
            existing == null -> {
                // The copy makes the stored received_from match the parameter, which may differ
                // from the record's own field.
                insertRecord(db, record.copy(receivedFromPeerId = receivedFromPeerId), now)
                MeshRememberResult.New
            }
            !existing.sameImmutablePacket(record) -> MeshRememberResult.Conflict
            record.hopCount < existing.hopCount -> {
                db.update(
                    TABLE_PACKETS,
                    ContentValues().apply {
                        put(COL_HOP_COUNT, record.hopCount)
                        // The expiry only ever moves earlier, so a better route cannot extend a
                        // packet's life.
                        put(COL_EXPIRES_AT, minOf(existing.expiresAt, record.expiresAt))
                        // An unknown sender leaves the previously recorded one in place.
                        receivedFromPeerId?.let { put(COL_RECEIVED_FROM, it) }
                    },
                    keyWhere(),
                    keyArgs(record.key),
                )
                // Clearing forwards makes the packet eligible again for every peer, so the shorter
                // hop count gets relayed.
                db.delete(TABLE_FORWARDS, keyWhere(), keyArgs(record.key))
                MeshRememberResult.BetterRoute
            }
            else -> MeshRememberResult.Duplicate
        }
        // Recording the sender as a forward keeps forwardCandidates() from sending the packet
        // straight back; it runs after the clear above, so the sender stays excluded.
        if (result != MeshRememberResult.Conflict && receivedFromPeerId != null) {
            insertForward(db, record.key, receivedFromPeerId, now)
        }
        result
    }

    /**
     * Returns null when no packet has this key.
     */
    @Synchronized
    fun record(key: MeshPacketKey): MeshPacketRecord? = readRecord(readableDatabase, key)

    /**
     * Returns the most recently stored packet whose ack columns point at the given key, or null if
     * none does.
     */
    @Synchronized
    fun findAck(acknowledges: MeshPacketKey): MeshPacketRecord? = readableDatabase.query(
        TABLE_PACKETS,
        null,
        "$COL_ACK_ORIGIN_ID = ? AND $COL_ACK_ENVELOPE_ID = ?",
        arrayOf(acknowledges.originId, acknowledges.envelopeId),
        null,
        null,
        "$COL_STORED_AT DESC",
        "1",
    ).use { cursor -> if (cursor.moveToFirst()) cursor.toRecord() else null }

    /**
     * Marks the photo as owned, so remove() and prune() return its path for deletion; returns
     * false when no packet has the key.
     */
    @Synchronized
    fun attachOwnedPhoto(key: MeshPacketKey, path: String): Boolean {
        val values = ContentValues().apply {
            put(COL_PHOTO_PATH, path)
            put(COL_OWNS_PHOTO, 1)
        }
        return writableDatabase.update(TABLE_PACKETS, values, keyWhere(), keyArgs(key)) > 0
    }

    // Packets not yet sent to this peer, acks first, then fewest hops and oldest.
    @Synchronized
    fun forwardCandidates(peerId: String, now: Long, limit: Int = 8): List<MeshPacketRecord> =
        readableDatabase.rawQuery(
            """
            SELECT p.* FROM $TABLE_PACKETS p
            LEFT JOIN $TABLE_FORWARDS f
              ON f.$COL_ORIGIN_ID = p.$COL_ORIGIN_ID
             AND f.$COL_ENVELOPE_ID = p.$COL_ENVELOPE_ID
             AND f.$COL_PEER_ID = ?
            WHERE f.$COL_PEER_ID IS NULL
              AND p.$COL_ORIGIN_ID != ?
              AND p.$COL_EXPIRES_AT > ?
              AND p.$COL_HOP_COUNT < ?
              AND (p.$COL_TYPE != ? OR p.$COL_PHOTO_PATH IS NOT NULL)
            ORDER BY CASE WHEN p.$COL_TYPE = ? THEN 0 ELSE 1 END,
                     p.$COL_HOP_COUNT ASC, p.$COL_STORED_AT ASC
            LIMIT ?
            """.trimIndent(),
            arrayOf(
                peerId,
                peerId,
                now.toString(),
                MAX_MESH_HOPS.toString(),
                "Photo",
                "Ack",
                limit.coerceIn(1, 32).toString(),
            ),
        ).use { cursor ->
            buildList {
                // The query already dropped packets sent to this peer (left join with no match),
                // packets that originated at the peer, expired packets, packets at or above
                // MAX_MESH_HOPS, and Photo packets that lack a path. limit is clamped, so 0 asks
                // for 1 row and 100 asks for 32.
                while (cursor.moveToNext()) add(cursor.toRecord())
            }
        }

    /**
     * Checks that the packet exists in the same transaction before adding the forward row; a
     * repeat for the same peer keeps the first timestamp, because insertForward ignores conflicts.
     */
    @Synchronized
    fun markForwarded(key: MeshPacketKey, peerId: String, at: Long): Boolean =
        transaction { db ->
            if (readRecord(db, key) == null) false
            else {
                insertForward(db, key, peerId, at)
                true
            }
        }

    /**
     * True when the packet has at least one forward row, whether it was sent or recorded as
     * received from a peer.
     */
    @Synchronized
    fun hasAnyForward(key: MeshPacketKey): Boolean = readableDatabase.query(
        TABLE_FORWARDS,
        arrayOf("1"),
        "$COL_ORIGIN_ID = ? AND $COL_ENVELOPE_ID = ?",
        keyArgs(key),
        null,
        null,
        null,
        "1",
    ).use(Cursor::moveToFirst)

    /**
     * Keys of packets whose origin is localId and whose generated flag is 0; packets marked
     * generated are left out.
     */
    @Synchronized
    fun localOutboxKeys(localId: String): Set<MeshPacketKey> = readableDatabase.query(
        TABLE_PACKETS,
        arrayOf(COL_ORIGIN_ID, COL_ENVELOPE_ID),
        "$COL_ORIGIN_ID = ? AND $COL_GENERATED = 0",
        arrayOf(localId),
        null,
        null,
        null,
    ).use { cursor ->
        buildSet {
            // Only the two key columns are selected, so this builds keys without reading blobs.
            while (cursor.moveToNext()) add(MeshPacketKey(cursor.string(COL_ORIGIN_ID), cursor.string(COL_ENVELOPE_ID)))
        }
    }

    @Synchronized
    fun remove(key: MeshPacketKey): String? = transaction { db ->
        val record = readRecord(db, key) ?: return@transaction null
        db.delete(TABLE_PACKETS, keyWhere(), keyArgs(key))
        record.photoPath.takeIf { record.ownsPhoto }
    }

    /**
     * Deletes expired packets, then the oldest live packets beyond MAX_CACHED_PACKETS, and returns
     * the owned photo paths of the deleted rows. Example: 530 rows, 10 of them expired, gives an
     * overflow of 530 - 10 - 512 = 8, so the 8 live rows with the smallest stored_at are also
     * removed.
     */
    @Synchronized
    fun prune(now: Long): List<String> = transaction { db ->
        val expired = buildList {
            db.query(
                TABLE_PACKETS,
                arrayOf(COL_ORIGIN_ID, COL_ENVELOPE_ID),
                "$COL_EXPIRES_AT <= ?",
                arrayOf(now.toString()),
                null,
                null,
                "$COL_EXPIRES_AT ASC, $COL_STORED_AT ASC",
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    add(MeshPacketKey(cursor.string(COL_ORIGIN_ID), cursor.string(COL_ENVELOPE_ID)))
                }
            }
        }
        // The count includes expired rows, which is why the overflow below subtracts expired.size.
        val total = db.rawQuery("SELECT COUNT(*) FROM $TABLE_PACKETS", null).use { cursor ->
            if (cursor.moveToFirst()) cursor.getInt(0) else 0
        }
        // Live packets beyond the cache limit are evicted oldest first.
        val overflow = (total - expired.size - MAX_CACHED_PACKETS).coerceAtLeast(0)
        // Only live rows are picked here, and the query's limit equals the overflow count.
        val oldestLive = if (overflow > 0) {
            buildList {
                db.query(
                    TABLE_PACKETS,
                    arrayOf(COL_ORIGIN_ID, COL_ENVELOPE_ID),
                    "$COL_EXPIRES_AT > ?",
                    arrayOf(now.toString()),
                    null,
                    null,
                    "$COL_STORED_AT ASC",
                    overflow.toString(),
                ).use { cursor ->
                    while (cursor.moveToNext()) {
                        add(MeshPacketKey(cursor.string(COL_ORIGIN_ID), cursor.string(COL_ENVELOPE_ID)))
                    }
                }
            }
        } else emptyList()
        buildList {
            (expired + oldestLive).distinct().forEach { key ->
                val record = readRecord(db, key) ?: return@forEach
                db.delete(TABLE_PACKETS, keyWhere(), keyArgs(key))
                record.photoPath.takeIf { record.ownsPhoto }?.let(::add)
            }
        }
    }

    /**
     * Every owned photo path still in the table, with no expiry filter, for comparing against
     * files on disk.
     */
    @Synchronized
    fun referencedOwnedPhotoPaths(): Set<String> = readableDatabase.query(
        TABLE_PACKETS,
        arrayOf(COL_PHOTO_PATH),
        "$COL_OWNS_PHOTO = 1 AND $COL_PHOTO_PATH IS NOT NULL",
        null,
        null,
        null,
        null,
    ).use { cursor -> buildSet { while (cursor.moveToNext()) add(cursor.string(COL_PHOTO_PATH)) } }

    /**
     * Counts live packets, and among them those with any photo path, owned or not.
     */
    @Synchronized
    fun stats(now: Long): MeshStats = readableDatabase.rawQuery(
        "SELECT COUNT(*), SUM(CASE WHEN $COL_PHOTO_PATH IS NOT NULL THEN 1 ELSE 0 END) " +
            "FROM $TABLE_PACKETS WHERE $COL_EXPIRES_AT > ?",
        arrayOf(now.toString()),
    ).use { cursor ->
        if (!cursor.moveToFirst()) MeshStats()
        else MeshStats(cursor.getInt(0), cursor.getInt(1))
    }

    /**
     * Lists up to MaximumDiagnosticPackets live packets, fewest hops first, plus totals from
     * stats() and on-disk photo sizes. The nested calls to the other synchronized methods are
     * re-entrant on the same thread.
     */
    @Synchronized
    fun diagnosticSnapshot(now: Long): DiagnosticMeshSnapshot {
        val db = readableDatabase
        val packets = db.query(
            TABLE_PACKETS,
            null,
            "$COL_EXPIRES_AT > ?",
            arrayOf(now.toString()),
            null,
            null,
            "$COL_HOP_COUNT ASC, $COL_STORED_AT ASC",
            MaximumDiagnosticPackets.toString(),
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    val record = cursor.toRecord()
                    add(
                        DiagnosticMeshPacket(
                            originId = record.key.originId,
                            envelopeId = record.key.envelopeId,
                            recipientId = record.recipientId,
                            type = record.type,
                            hopCount = record.hopCount,
                            expiresAt = record.expiresAt,
                            receivedFromPeerId = record.receivedFromPeerId,
                            forwardedToPeerIds = forwardedPeers(db, record.key),
                            hasPhoto = record.photoPath != null,
                            photoBytes = record.photoPath
                                ?.let(::File)
                                ?.takeIf(File::isFile)
                                ?.length()
                                ?: 0L,
                            generated = record.generated,
                        ),
                    )
                }
            }
        }
        val summary = stats(now)
        return DiagnosticMeshSnapshot(
            cachedPackets = summary.cachedPackets,
            cachedPhotos = summary.cachedPhotos,
            cachedPhotoBytes = referencedOwnedPhotoPaths().sumOf { path ->
                File(path).takeIf(File::isFile)?.length() ?: 0L
            },
            packetLimit = MAX_CACHED_PACKETS,
            packets = packets,
        )
    }

    @Synchronized
    fun diagnosticDatabaseSnapshot(integrity: String? = null): DiagnosticDatabaseSnapshot {
        // integrity is passed through as given; integrityCheck() can produce such a value.
        val db = readableDatabase
        return DiagnosticDatabaseSnapshot(
            name = "Mesh",
            schemaVersion = db.version,
            sizeBytes = databaseFile.takeIf(File::isFile)?.length() ?: 0L,
            tableCounts = mapOf(
                TABLE_PACKETS to db.countRows(TABLE_PACKETS),
                TABLE_FORWARDS to db.countRows(TABLE_FORWARDS),
            ),
            integrity = integrity,
        )
    }

    /**
     * Returns 0 if the count query yields no row.
     */
    private fun SQLiteDatabase.countRows(table: String): Int =
        rawQuery("SELECT COUNT(*) FROM $table", null).use { cursor ->
            if (cursor.moveToFirst()) cursor.getInt(0) else 0
        }

    /**
     * Returns the first row of SQLite's quick_check, or "unknown" when there is no row or it is
     * null.
     */
    @Synchronized
    fun integrityCheck(): String = readableDatabase.rawQuery("PRAGMA quick_check", null).use { cursor ->
        if (cursor.moveToFirst()) cursor.getString(0) ?: "unknown" else "unknown"
    }

    /**
     * Peers this packet has forward rows for, ordered newest first.
     */
    private fun forwardedPeers(db: SQLiteDatabase, key: MeshPacketKey): Set<String> = db.query(
        TABLE_FORWARDS,
        arrayOf(COL_PEER_ID),
        keyWhere(),
        keyArgs(key),
        null,
        null,
        "$COL_FORWARDED_AT DESC",
    ).use { cursor -> buildSet { while (cursor.moveToNext()) add(cursor.string(COL_PEER_ID)) } }

    /**
     * insertOrThrow throws on a constraint failure, so an error inside remember() rolls back the
     * whole transaction instead of being silently dropped.
     */
    private fun insertRecord(db: SQLiteDatabase, record: MeshPacketRecord, storedAt: Long) {
        db.insertOrThrow(
            TABLE_PACKETS,
            null,
            ContentValues().apply {
                put(COL_ORIGIN_ID, record.key.originId)
                put(COL_ENVELOPE_ID, record.key.envelopeId)
                put(COL_RECIPIENT_ID, record.recipientId)
                put(COL_TYPE, record.type.name)
                put(COL_PACKET, record.packet)
                put(COL_ORIGIN_PUBLIC_KEY, record.originPublicKey)
                put(COL_HOP_COUNT, record.hopCount)
                put(COL_EXPIRES_AT, record.expiresAt)
                // Nullable fields are left out and stored as SQL NULL.
                record.receivedFromPeerId?.let { put(COL_RECEIVED_FROM, it) }
                record.photoPath?.let { put(COL_PHOTO_PATH, it) }
                put(COL_OWNS_PHOTO, record.ownsPhoto.asInt())
                put(COL_GENERATED, record.generated.asInt())
                // Both ack columns are written together, so toRecord() can rebuild the key.
                record.acknowledges?.let {
                    put(COL_ACK_ORIGIN_ID, it.originId)
                    put(COL_ACK_ENVELOPE_ID, it.envelopeId)
                }
                put(COL_STORED_AT, storedAt)
            },
        )
    }

    private fun insertForward(db: SQLiteDatabase, key: MeshPacketKey, peerId: String, at: Long) {
        // CONFLICT_IGNORE keeps the existing row and its original forwarded_at for a repeated
        // packet and peer pair.
        db.insertWithOnConflict(
            TABLE_FORWARDS,
            null,
            ContentValues().apply {
                put(COL_ORIGIN_ID, key.originId)
                put(COL_ENVELOPE_ID, key.envelopeId)
                put(COL_PEER_ID, peerId)
                put(COL_FORWARDED_AT, at)
            },
            SQLiteDatabase.CONFLICT_IGNORE,
        )
    }

    /**
     * The primary key allows at most one match; the limit of 1 just stops the scan early.
     */
    private fun readRecord(db: SQLiteDatabase, key: MeshPacketKey): MeshPacketRecord? = db.query(
        TABLE_PACKETS,
        null,
        keyWhere(),
        keyArgs(key),
        null,
        null,
        null,
        "1",
    ).use { cursor -> if (cursor.moveToFirst()) cursor.toRecord() else null }

    private fun Cursor.toRecord(): MeshPacketRecord {
        // An acknowledges key is rebuilt only when both parts are non-null.
        val ackOrigin = nullableString(COL_ACK_ORIGIN_ID)
        val ackEnvelope = nullableString(COL_ACK_ENVELOPE_ID)
        // A type name not found in PacketType is read back as Message, so unknown stored names do
        // not throw.
        return MeshPacketRecord(
            key = MeshPacketKey(string(COL_ORIGIN_ID), string(COL_ENVELOPE_ID)),
            recipientId = string(COL_RECIPIENT_ID),
            type = string(COL_TYPE).let { name -> PacketType.values().firstOrNull { it.name == name } ?: PacketType.Message },
            packet = getBlob(getColumnIndexOrThrow(COL_PACKET)),
            originPublicKey = string(COL_ORIGIN_PUBLIC_KEY),
            hopCount = int(COL_HOP_COUNT),
            expiresAt = long(COL_EXPIRES_AT),
            receivedFromPeerId = nullableString(COL_RECEIVED_FROM),
            photoPath = nullableString(COL_PHOTO_PATH),
            ownsPhoto = int(COL_OWNS_PHOTO) != 0,
            generated = int(COL_GENERATED) != 0,
            acknowledges = if (ackOrigin != null && ackEnvelope != null) {
                MeshPacketKey(ackOrigin, ackEnvelope)
            } else null,
        )
    }

    /**
     * Compares only what identifies the packet's content. Hops, expiry, sender and photo fields
     * are left out, so copies differing only in those count as Duplicate or BetterRoute rather
     * than Conflict. contentEquals is needed because == on arrays compares identity.
     */
    private fun MeshPacketRecord.sameImmutablePacket(other: MeshPacketRecord): Boolean =
        key == other.key &&
            recipientId == other.recipientId &&
            type == other.type &&
            originPublicKey == other.originPublicKey &&
            packet.contentEquals(other.packet)

    /**
     * Commits only when the block returns normally; an exception skips setTransactionSuccessful,
     * so endTransaction rolls back. Being inline lets callers use return@transaction.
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

    /**
     * Matches one packet by its composite key; pair it with keyArgs in the same order.
     */
    private fun keyWhere() = "$COL_ORIGIN_ID = ? AND $COL_ENVELOPE_ID = ?"
    private fun keyArgs(key: MeshPacketKey) = arrayOf(key.originId, key.envelopeId)
    /**
     * getColumnIndexOrThrow fails loudly if a column name does not match the schema.
     */
    private fun Cursor.string(column: String) = getString(getColumnIndexOrThrow(column))
    private fun Cursor.nullableString(column: String): String? =
        getColumnIndexOrThrow(column).let { index -> if (isNull(index)) null else getString(index) }
    private fun Cursor.int(column: String) = getInt(getColumnIndexOrThrow(column))
    private fun Cursor.long(column: String) = getLong(getColumnIndexOrThrow(column))
    /**
     * Stores booleans as 0/1 for the INTEGER flag columns.
     */
    private fun Boolean.asInt() = if (this) 1 else 0

    private companion object {
        /**
         * Live packets allowed before prune() evicts the oldest by stored_at.
         */
        const val MAX_CACHED_PACKETS = 512
        /**
         * Cap on the rows listed by diagnosticSnapshot().
         */
        const val MaximumDiagnosticPackets = 128
        const val DATABASE_NAME = "offgrid_mesh.db"
        const val DATABASE_VERSION = 1
        const val TABLE_PACKETS = "mesh_packets"
        const val TABLE_FORWARDS = "mesh_forwards"
        const val COL_ORIGIN_ID = "origin_id"
        const val COL_ENVELOPE_ID = "envelope_id"
        const val COL_RECIPIENT_ID = "recipient_id"
        const val COL_TYPE = "type"
        const val COL_PACKET = "packet"
        const val COL_ORIGIN_PUBLIC_KEY = "origin_public_key"
        const val COL_HOP_COUNT = "hop_count"
        const val COL_EXPIRES_AT = "expires_at"
        const val COL_RECEIVED_FROM = "received_from"
        const val COL_PHOTO_PATH = "photo_path"
        const val COL_OWNS_PHOTO = "owns_photo"
        const val COL_GENERATED = "generated"
        const val COL_ACK_ORIGIN_ID = "ack_origin_id"
        const val COL_ACK_ENVELOPE_ID = "ack_envelope_id"
        const val COL_STORED_AT = "stored_at"
        const val COL_PEER_ID = "peer_id"
        const val COL_FORWARDED_AT = "forwarded_at"
    }
}

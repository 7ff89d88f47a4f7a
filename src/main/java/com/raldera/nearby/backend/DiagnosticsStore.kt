/*
 * Stores diagnostic events in one SQLite table, kept to the newest MaximumEvents rows ranked by
 * timestamp and then elapsedRealtime. insert clips every text field and the details map, writes
 * details as a JSON string, skips repeated ids and then deletes every row outside the newest
 * window. load reads rows newest first and rebuilds events through Cursor.toEvent, which tolerates
 * unknown enum names and unreadable JSON. diagnosticSnapshot and integrityCheck report row count,
 * schema version, file size and the quick_check result. Each public method is synchronized on the
 * store, so an insert and its pruning never interleave with another of them on the same instance.
 */
package com.raldera.nearby.backend

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.File
import org.json.JSONObject

class DiagnosticsStore(
    context: Context,
    databaseName: String = DatabaseName
) : SQLiteOpenHelper(context.applicationContext, databaseName, null, DatabaseVersion) {
    /**
     * Used only for the on-disk size in diagnosticSnapshot; a missing file reports 0 bytes.
     */
    private val databaseFile: File = context.applicationContext.getDatabasePath(databaseName)

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE $TableEvents (
                $ColumnId TEXT PRIMARY KEY NOT NULL,
                $ColumnTimestamp INTEGER NOT NULL,
                $ColumnElapsed INTEGER NOT NULL,
                $ColumnCategory TEXT NOT NULL,
                $ColumnSeverity TEXT NOT NULL,
                $ColumnCode TEXT NOT NULL,
                $ColumnMessage TEXT NOT NULL,
                $ColumnPeerId TEXT,
                $ColumnPacketId TEXT,
                $ColumnDetails TEXT NOT NULL
            )
            """.trimIndent()
        )
        // The index follows the same timestamp DESC, elapsed_realtime DESC order that load and the
        // pruning delete sort by.
        db.execSQL(
            "CREATE INDEX idx_diagnostic_events_time ON $TableEvents($ColumnTimestamp DESC, $ColumnElapsed DESC)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    @Synchronized
    fun insert(event: DiagnosticEvent) {
        val values = ContentValues().apply {
            put(ColumnId, event.id)
            put(ColumnTimestamp, event.timestamp)
            put(ColumnElapsed, event.elapsedRealtime)
            put(ColumnCategory, event.category.name)
            put(ColumnSeverity, event.severity.name)
            // Code and message are cut to their first 80 and 500 characters, so a 600-character
            // message stores only its first 500.
            put(ColumnCode, event.code.take(MaxCodeLength))
            put(ColumnMessage, event.message.take(MaxMessageLength))
            // A null peer or packet id leaves the column SQL NULL, which nullableString reads back
            // as null.
            event.peerId?.let { put(ColumnPeerId, it) }
            event.packetId?.let { put(ColumnPacketId, it) }
            put(
                ColumnDetails,
                JSONObject().apply {
                    // Only the first 16 entries in the map's iteration order are kept, keys cut to
                    // 80 and values to 300 characters; two keys sharing their first 80 characters
                    // collapse into one, the later value winning.
                    event.details.entries.take(MaxDetails).forEach { (key, value) ->
                        put(key.take(MaxDetailKeyLength), value.take(MaxDetailValueLength))
                    }
                }.toString()
            )
        }
        // A row whose id already exists is skipped and the stored row stays unchanged; the pruning
        // below still runs.
        writableDatabase.insertWithOnConflict(
            TableEvents,
            null,
            values,
            SQLiteDatabase.CONFLICT_IGNORE
        )
        // Keep only the newest MaximumEvents rows.
        writableDatabase.execSQL(
            "DELETE FROM $TableEvents WHERE $ColumnId NOT IN " +
                "(SELECT $ColumnId FROM $TableEvents " +
                "ORDER BY $ColumnTimestamp DESC, $ColumnElapsed DESC LIMIT $MaximumEvents)"
        )
    }

    @Synchronized
    fun load(limit: Int = MaximumEvents): List<DiagnosticEvent> {
        // Clamps the request to 1..1000, so load(0) returns at most one row and load(5000) at most
        // 1000.
        val safeLimit = limit.coerceIn(1, MaximumEvents)
        return readableDatabase.query(
            TableEvents,
            null,
            null,
            null,
            null,
            null,
            "$ColumnTimestamp DESC, $ColumnElapsed DESC",
            safeLimit.toString()
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) add(cursor.toEvent())
            }
        }
    }

    @Synchronized
    fun clear() {
        writableDatabase.delete(TableEvents, null, null)
    }

    /**
     * integrity is only passed through; a caller that wants it runs integrityCheck first and hands
     * in that result.
     */
    @Synchronized
    fun diagnosticSnapshot(integrity: String? = null): DiagnosticDatabaseSnapshot {
        val readable = readableDatabase
        val rowCount = readable.rawQuery("SELECT COUNT(*) FROM $TableEvents", null).use { cursor ->
            if (cursor.moveToFirst()) cursor.getInt(0) else 0
        }
        val version = readableDatabase.version
        val fileBytes = databaseFile.takeIf(File::isFile)?.length() ?: 0L
        return DiagnosticDatabaseSnapshot(
            "Diagnostics",
            version,
            fileBytes,
            mapOf(TableEvents to rowCount),
            integrity
        )
    }

    /**
     * quick_check returns "ok" in its first row when it finds no problem; only that first row is
     * returned, and no row or a null value becomes "unknown".
     */
    @Synchronized
    fun integrityCheck(): String = readableDatabase.rawQuery("PRAGMA quick_check", null).use { cursor ->
        if (cursor.moveToFirst()) cursor.getString(0) ?: "unknown" else "unknown"
    }

    private fun Cursor.toEvent(): DiagnosticEvent {
        // Details that fail to parse as JSON become an empty map instead of failing the whole
        // load; optString turns each stored value back into a string.
        val details = runCatching { JSONObject(string(ColumnDetails)) }.getOrNull()
        val decodedDetails = buildMap {
            details?.keys()?.forEach { key -> put(key, details.optString(key)) }
        }
        return DiagnosticEvent(
            id = string(ColumnId),
            timestamp = long(ColumnTimestamp),
            elapsedRealtime = long(ColumnElapsed),
            category = enumValueOrDefault(string(ColumnCategory), DiagnosticCategory.App),
            severity = enumValueOrDefault(string(ColumnSeverity), DiagnosticSeverity.Info),
            code = string(ColumnCode),
            message = string(ColumnMessage),
            peerId = nullableString(ColumnPeerId),
            packetId = nullableString(ColumnPacketId),
            details = decodedDetails
        )
    }

    /**
     * Matches the stored name exactly and case-sensitively; a name no longer in the enum takes the
     * fallback, so an unknown category reads as App.
     */
    private inline fun <reified T : Enum<T>> enumValueOrDefault(value: String, fallback: T): T =
        enumValues<T>().firstOrNull { entry -> entry.name == value } ?: fallback

    private fun Cursor.string(column: String): String =
        getString(getColumnIndexOrThrow(column))

    private fun Cursor.long(column: String): Long =
        getLong(getColumnIndexOrThrow(column))

    private fun Cursor.nullableString(column: String): String? {
        val index = getColumnIndexOrThrow(column)
        return if (isNull(index)) null else getString(index)
    }

    companion object {
        private const val DatabaseName = "offgrid_diagnostics.db"
        private const val DatabaseVersion = 1
        private const val TableEvents = "diagnostic_events"
        private const val ColumnId = "id"
        private const val ColumnTimestamp = "timestamp"
        private const val ColumnElapsed = "elapsed_realtime"
        private const val ColumnCategory = "category"
        private const val ColumnSeverity = "severity"
        private const val ColumnCode = "code"
        private const val ColumnMessage = "message"
        private const val ColumnPeerId = "peer_id"
        private const val ColumnPacketId = "packet_id"
        private const val ColumnDetails = "details"
        private const val MaxCodeLength = 80
        private const val MaxMessageLength = 500
        private const val MaxDetails = 16
        private const val MaxDetailKeyLength = 80
        private const val MaxDetailValueLength = 300
        /**
         * Public cap shared by the pruning query and by load's default and upper limit.
         */
        const val MaximumEvents = 1_000
    }
}

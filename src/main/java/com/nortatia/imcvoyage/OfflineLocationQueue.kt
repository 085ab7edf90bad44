/*
 * The on-disk (SQLite) queue of location payloads that could not be sent or were never
 * acknowledged, one instance per process. Rows leave only through delete, which ImcLocationService
 * calls once the server acknowledged the batch that carried them.
 */
package com.nortatia.imcvoyage

import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONArray

class OfflineLocationQueue private constructor(context: Context) :
    SQLiteOpenHelper(context, DB_NAME, null, 1) {

    data class Entry(val id: Long, val payload: String)

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE $TABLE (id INTEGER PRIMARY KEY AUTOINCREMENT, payload TEXT NOT NULL, " +
                "source TEXT NOT NULL, unacked INTEGER NOT NULL DEFAULT 0, created_at INTEGER NOT NULL)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    /**
     * Stores one payload and returns true when the row was written. unacked marks a payload that
     * was sent once but never acknowledged.
     */
    fun enqueue(payload: String, source: String, unacked: Boolean = false): Boolean = runCatching {
        val values = ContentValues().apply {
            put("payload", payload)
            put("source", source)
            put("unacked", if (unacked) 1 else 0)
            put("created_at", System.currentTimeMillis())
        }
        writableDatabase.insert(TABLE, null, values) != -1L
    }.getOrDefault(false)

    /**
     * The oldest rows first, at most limit of them; nothing is removed.
     */
    fun peek(limit: Int): List<Entry> =
        readableDatabase.query(TABLE, arrayOf("id", "payload"), null, null, null, null, "id ASC", limit.toString()).use { c ->
            buildList { while (c.moveToNext()) add(Entry(c.getLong(0), c.getString(1))) }
        }

    fun delete(ids: List<Long>) {
        if (ids.isEmpty()) return
        writableDatabase.delete(TABLE, "id IN (${ids.joinToString(",") { "?" }})", ids.map { it.toString() }.toTypedArray())
    }

    fun pendingCount(): Int = DatabaseUtils.queryNumEntries(readableDatabase, TABLE).toInt()

    /**
     * Moves the old queue, a JSON array of payloads kept under key in prefs, into the table in one
     * transaction, then removes the key so it is imported only once. A value that is not a JSON
     * array is dropped with the key.
     */
    fun importFromLegacyPreferences(prefs: SharedPreferences, key: String) {
        val raw = prefs.getString(key, null) ?: return
        val items = runCatching { JSONArray(raw) }.getOrNull()
        if (items != null && items.length() > 0) {
            val db = writableDatabase
            db.beginTransaction()
            try {
                for (i in 0 until items.length()) {
                    val item = items.opt(i) ?: continue
                    enqueue(item.toString(), "legacy-preferences")
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }
        prefs.edit().remove(key).apply()
    }

    companion object {
        private const val DB_NAME = "imc_offline_locations.db"
        private const val TABLE = "offline_locations"

        @Volatile private var instance: OfflineLocationQueue? = null

        fun getInstance(context: Context): OfflineLocationQueue =
            instance ?: synchronized(this) {
                instance ?: OfflineLocationQueue(context.applicationContext).also { instance = it }
            }
    }
}

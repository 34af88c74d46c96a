// Stand-in for Couchbase Lite 1.x, whose storage is native code for Android devices only. A small
// document store with the members the app calls: documents are JSON rows in an Android SQLite file
// in the app's own storage, revisions are counted, views run their map function over every
// document and order the rows by the emitted keys, and live queries send fresh rows to their
// listeners when started and after every change until stopped.
package com.couchbase.lite

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.couchbase.lite.android.AndroidContext
import org.json.JSONObject
import java.io.File
import java.util.UUID

class CouchbaseLiteException(message: String) : Exception(message)

class ManagerOptions

class Manager(private val context: AndroidContext, options: ManagerOptions) {

    fun openDatabase(name: String, options: DatabaseOptions): Database {
        val file = File(context.wrappedContext.filesDir, "$name.cblite")
        if (!file.exists() && !options.create) throw CouchbaseLiteException("Database $name not found")
        return Database(SQLiteDatabase.openOrCreateDatabase(file, null))
    }

    companion object {
        @JvmField
        val DEFAULT_OPTIONS = ManagerOptions()
        const val SQLITE_STORAGE = "SQLite"
    }
}

class DatabaseOptions {
    internal var create = false
    var storageType: String? = null

    fun setCreate(create: Boolean) {
        this.create = create
    }
}

class Database internal constructor(private val db: SQLiteDatabase) {
    private val views = HashMap<String, View>()
    internal val changeListeners = mutableListOf<() -> Unit>()

    init {
        db.execSQL("CREATE TABLE IF NOT EXISTS docs (id TEXT PRIMARY KEY, rev INTEGER NOT NULL, json TEXT NOT NULL)")
    }

    fun createDocument() = Document(this, UUID.randomUUID().toString())

    fun getDocument(documentId: String) = Document(this, documentId)

    fun getView(name: String) = views.getOrPut(name) { View(this) }

    /** The stored revision number and properties, or null when there is no such document. */
    internal fun load(id: String): Pair<Int, Map<String, Any?>>? {
        db.rawQuery("SELECT rev, json FROM docs WHERE id = ?", arrayOf(id)).use {
            return if (it.moveToFirst()) it.getInt(0) to toMap(JSONObject(it.getString(1))) else null
        }
    }

    internal fun allIds(): List<String> {
        db.rawQuery("SELECT id FROM docs", null).use {
            val ids = ArrayList<String>()
            while (it.moveToNext()) ids.add(it.getString(0))
            return ids
        }
    }

    /** Stores a new revision on top of [parentRev] (0 for a new document); false on a conflict. */
    internal fun save(id: String, parentRev: Int, properties: Map<String, Any?>): Boolean {
        val values = ContentValues()
        values.put("rev", parentRev + 1)
        values.put("json", JSONObject(properties).toString())
        val saved = if (parentRev == 0) {
            values.put("id", id)
            db.insert("docs", null, values) != -1L
        } else {
            db.update("docs", values, "id = ? AND rev = ?", arrayOf(id, parentRev.toString())) == 1
        }
        if (saved) changed()
        return saved
    }

    internal fun delete(id: String): Boolean {
        val deleted = db.delete("docs", "id = ?", arrayOf(id)) == 1
        if (deleted) changed()
        return deleted
    }

    private fun changed() = changeListeners.toList().forEach { it() }

    private fun toMap(json: JSONObject): Map<String, Any?> =
            json.keys().asSequence().associateWith { key -> json.get(key).takeIf { it != JSONObject.NULL } }
}

class Document internal constructor(private val database: Database, val id: String) {

    fun interface DocumentUpdater {
        fun update(newRevision: UnsavedRevision): Boolean
    }

    /**
     * A document that does not exist gives a revision with no properties here, where Couchbase
     * Lite gives null.
     */
    val currentRevision: SavedRevision
        get() = SavedRevision(database.load(id)?.second ?: emptyMap())

    /**
     * Saves on top of whatever revision is stored, with no _rev check; Couchbase Lite rejects an
     * update of an existing document whose properties lack its current _rev.
     */
    fun putProperties(properties: Map<String, Any?>): SavedRevision {
        val parentRev = database.load(id)?.first ?: 0
        if (!database.save(id, parentRev, properties)) throw CouchbaseLiteException("Conflict saving $id")
        return currentRevision
    }

    /** Calls [updater] on a copy of the current revision until its save meets no conflict. */
    fun update(updater: DocumentUpdater): SavedRevision? {
        while (true) {
            val (rev, properties) = database.load(id) ?: throw CouchbaseLiteException("Document $id not found")
            val revision = UnsavedRevision(properties.toMutableMap())
            if (!updater.update(revision)) return null
            if (database.save(id, rev, revision.userProperties)) return currentRevision
        }
    }

    /**
     * The row is removed outright, where Couchbase Lite keeps a deleted tombstone revision.
     */
    fun delete(): Boolean {
        if (database.load(id) == null) throw CouchbaseLiteException("Document $id not found")
        return database.delete(id)
    }
}

class SavedRevision internal constructor(val properties: Map<String, Any?>) {
    fun getProperty(key: String) = properties[key]
}

class UnsavedRevision internal constructor(var userProperties: MutableMap<String, Any?>)

fun interface Emitter {
    fun emit(key: Any?, value: Any?)
}

fun interface Mapper {
    fun map(document: Map<String, Any?>, emitter: Emitter)
}

class View internal constructor(internal val database: Database) {
    private var mapper: Mapper? = null

    fun setMap(mapper: Mapper, version: String): Boolean {
        this.mapper = mapper
        return true
    }

    fun createQuery() = Query(this)

    /** Runs the map function over every document; rows are ordered by their keys. */
    internal fun rows(descending: Boolean): List<QueryRow> {
        val rows = ArrayList<QueryRow>()
        for (id in database.allIds()) {
            val properties = database.load(id)?.second ?: continue
            // Map functions see _id but no _rev here, unlike Couchbase Lite, which passes both.
            mapper?.map(properties + ("_id" to id)) { key, value -> rows.add(QueryRow(database, id, key, value)) }
        }
        @Suppress("UNCHECKED_CAST")
        val byKey = compareBy<QueryRow> { it.key as Comparable<Any>? }
        return rows.sortedWith(if (descending) byKey.reversed() else byKey)
    }
}

open class Query internal constructor(internal val view: View) {
    internal var descending = false

    fun setDescending(descending: Boolean) {
        this.descending = descending
    }

    internal fun run() = QueryEnumerator(view.rows(descending))

    fun toLiveQuery() = LiveQuery(view).also { it.descending = descending }
}

class LiveQuery internal constructor(view: View) : Query(view) {
    private val listeners = mutableListOf<ChangeListener>()

    class ChangeEvent(val rows: QueryEnumerator)

    fun interface ChangeListener {
        fun changed(event: ChangeEvent)
    }

    fun addChangeListener(listener: ChangeListener) {
        listeners.add(listener)
    }

    private val databaseListener = { update() }

    /**
     * Listeners run at once on the calling thread, at start and inside each save or delete, where
     * Couchbase Lite's live query refreshes asynchronously.
     */
    fun start() {
        view.database.changeListeners.add(databaseListener)
        update()
    }

    fun stop() {
        view.database.changeListeners.remove(databaseListener)
    }

    private fun update() {
        val event = ChangeEvent(run())
        listeners.toList().forEach { it.changed(event) }
    }
}

class QueryEnumerator internal constructor(private val rows: List<QueryRow>) {
    val count get() = rows.size

    fun getRow(index: Int) = rows[index]
}

class QueryRow internal constructor(database: Database, val documentId: String, val key: Any?, val value: Any?) {
    val document = Document(database, documentId)
}

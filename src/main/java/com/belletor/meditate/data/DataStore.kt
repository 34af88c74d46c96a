package com.belletor.meditate.data

import android.content.Context

import com.couchbase.lite.CouchbaseLiteException
import com.couchbase.lite.Database
import com.couchbase.lite.DatabaseOptions
import com.couchbase.lite.LiveQuery
import com.couchbase.lite.Manager
import com.couchbase.lite.Mapper
import com.couchbase.lite.View
import com.couchbase.lite.android.AndroidContext

import java.io.IOException

import timber.log.Timber

class DataStore private constructor() {
    @Throws(CouchbaseLiteException::class)
    fun saveReflection(reflection: Reflection): String {
        // createDocument assigns the id before properties are written, and later update and delete
        // calls take that id.
        val doc = sDatabase!!.createDocument()
        val id = doc.id
        doc.putProperties(reflection.toDocument())

        return id
    }

    @Throws(CouchbaseLiteException::class)
    fun updateReflection(documentId: String, newText: String) {
        val doc = sDatabase!!.getDocument(documentId)
        try {
            // The callback works on a copy of the current properties, so created and any other
            // keys carry over. Returning true commits the new revision.
            doc.update { newRevision ->
                val props = newRevision.userProperties
                props[Reflection.FIELD_TEXT] = newText
                newRevision.userProperties = props
                true
            }
        } catch (e: CouchbaseLiteException) {
            Timber.e("Failed to update document: %s", e.localizedMessage)
            // The error is logged and then rethrown, so the caller still sees the failure.
            throw e
        }

    }

    /**
     * Returns false both when delete reports false and when it throws, so callers can't tell the
     * two apart.
     */
    fun deleteReflection(documentId: String): Boolean {
        val doc = sDatabase!!.getDocument(documentId)

        try {
            return doc.delete()
        } catch (e: CouchbaseLiteException) {
            Timber.e("Failed to delete document: %s", e.localizedMessage)
        }

        return false
    }

    fun getReflectionQuery(): LiveQuery {
        return sReflectionView!!.createQuery().toLiveQuery()
    }

    companion object {
        private const val DB_NAME = "meditate-db"
        private const val VIEW_REFLECTION = "view_reflections"

        /**
         * Shared by every caller, and filled only once by with.
         */
        private var sInstance: DataStore? = null
        private var sDatabase: Database? = null
        private var sReflectionView: View? = null

        @Throws(IOException::class, CouchbaseLiteException::class)
        fun with(context: Context): DataStore? {
            if (sInstance == null) {
                val manager = Manager(AndroidContext(context), Manager.DEFAULT_OPTIONS)
                val options = DatabaseOptions()
                options.setCreate(true)
                options.storageType = Manager.SQLITE_STORAGE

                sDatabase = manager.openDatabase(DB_NAME, options)

                sReflectionView = sDatabase?.getView(VIEW_REFLECTION)
                sReflectionView?.let {
                    // The key is the created string and the value is null. The version "1" must
                    // change whenever this map function changes, so the stored index gets rebuilt.
                    it.setMap(Mapper { document, emitter -> emitter.emit(document[Reflection.FIELD_CREATED], null) }, "1")

                }
                // Set only once the database is open, so a failed open is tried again next call.
                sInstance = DataStore()
            }

            return sInstance
        }
    }
}

/*
 * Rebuilds a Reflection from a document's current revision, or returns null for a null document.
 * Each cast throws if text or created is missing or is not a string.
 */
package com.belletor.meditate.data

import com.couchbase.lite.Document

import org.joda.time.DateTime
import org.joda.time.format.ISODateTimeFormat

fun Document?.fromDocument(): Reflection? {
    val document = this
    if (document == null) return null

    return with(Reflection()) {
        this.documentId = document.id
        this.mText = document.currentRevision.getProperty(Reflection.FIELD_TEXT) as String
        this.created = DateTime.parse(document.currentRevision.getProperty(Reflection.FIELD_CREATED) as String, ISODateTimeFormat.dateTimeNoMillis())

        this
    }
}

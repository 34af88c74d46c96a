package com.belletor.meditate.data

import android.os.Parcel
import android.os.Parcelable

import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.format.ISODateTimeFormat

class Reflection : Parcelable {
    var documentId: String? = null
        internal set
    var text: String?
        get() = mText
    set(text) {
        mText = text
    }
    /**
     * Defaults to the moment of construction, in UTC.
     */
    var created: DateTime = DateTime.now(DateTimeZone.UTC)
        internal set

    internal var mText: String? = null

    constructor() {

    }

    constructor(text: String) {
       mText = text
    }

    /**
     * Reads in the same order writeToParcel writes: id, text, created.
     */
    private constructor(parcel: Parcel) {
        documentId = parcel.readString()
        mText = parcel.readString()
        created = DateTime.parse(parcel.readString(), ISODateTimeFormat.dateTimeNoMillis())
    }

    fun toDocument(): Map<String, Any?> {
        val map = HashMap<String, Any?>()
        map[FIELD_TEXT] = mText
        map[FIELD_CREATED] = created.toString(ISODateTimeFormat.dateTimeNoMillis())

        return map
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(documentId)
        out.writeString(mText)
        out.writeString(created.toString(ISODateTimeFormat.dateTimeNoMillis()))
    }

    /**
     * Parcelable looks the creator up under the name CREATOR, which is why the companion is named
     * that way.
     */
    companion object CREATOR : Parcelable.Creator<Reflection> {
        override fun createFromParcel(parcel: Parcel): Reflection {
            return Reflection(parcel)
        }

        override fun newArray(size: Int): Array<Reflection?> {
            return arrayOfNulls(size)
        }

        /**
         * These keys are shared with DataStore's view and with fromDocument.
         */
        const val FIELD_TEXT = "text"
        const val FIELD_CREATED = "created"
    }

}

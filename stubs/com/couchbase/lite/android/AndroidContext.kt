// Stand-in for Couchbase Lite 1.x's Android context (see com/couchbase/lite/CouchbaseLite.kt).
package com.couchbase.lite.android

import android.content.Context

class AndroidContext(val wrappedContext: Context)

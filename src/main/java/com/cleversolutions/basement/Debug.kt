/*
 * Logs under the CAS tag; isDebugBuild gates the status lines of MediationManagerImpl.
 */
package com.cleversolutions.basement

import android.util.Log

object Debug {
    const val TAG = "CAS"

    @JvmStatic
    var isDebugBuild = false

    fun log(message: String) {
        Log.d(TAG, message)
    }

    fun logWarning(message: String) {
        Log.w(TAG, message)
    }
}

fun Throwable.logException(place: String? = null, identifier: String? = null) {
    // Joins identifier, place and toString(), skipping nulls, and logs the message with the stack
    // trace.
    Log.e(Debug.TAG, listOfNotNull(identifier, place, toString()).joinToString(" "), this)
}

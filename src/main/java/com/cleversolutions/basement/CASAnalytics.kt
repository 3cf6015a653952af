/*
 * Writes each analytics event and its parameters as one info log line.
 */
package com.cleversolutions.basement

import android.util.Log

object CASAnalytics {
    const val TAG = "CASAnalytics"

    fun log(event: String, params: Map<String, String>) {
        Log.i(TAG, "$event $params")
    }
}

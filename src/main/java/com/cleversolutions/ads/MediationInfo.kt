/*
 * The provider entry an adapter reads: its ids, and its settings JSON parsed on request.
 */
package com.cleversolutions.ads

import org.json.JSONException
import org.json.JSONObject

/**
 * What an adapter is given for one provider entry of the mediation list.
 */
interface MediationInfo {
    val identifier: String
    val net: String

    @Throws(JSONException::class)
    fun readSettings(): JSONObject
}

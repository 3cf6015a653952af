/*
 * A parsed provider entry; its settings are kept as JSON text and parsed anew on each readSettings
 * call.
 */
package com.cleversolutions.internal

import com.cleversolutions.ads.MediationInfo
import org.json.JSONObject

/**
 * One provider entry of the mediation list. Entries are equal when they describe the same entry.
 */
data class MediationInfoData(
    override val net: String,
    override val identifier: String,
    val lvl: Int,
    val load_mode: Int,
    val isBlocked: Boolean,
    val isDemo: Boolean,
    private val settings: String
) : MediationInfo {
    /**
     * Each call returns a fresh JSONObject, so a caller's changes do not reach other callers.
     */
    override fun readSettings(): JSONObject = JSONObject(settings)
}

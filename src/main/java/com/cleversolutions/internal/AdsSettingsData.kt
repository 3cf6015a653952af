/*
 * Parses the mediation list JSON into provider entries and, for each ad type, the indices of the
 * entries it uses. The Builder reads the list from the app's raw resources or from a string.
 */
package com.cleversolutions.internal

import android.content.Context
import com.cleversolutions.basement.logException
import org.json.JSONArray
import org.json.JSONObject

/**
 * The mediation list: every provider entry, and the indices of those each ad type uses.
 */
class AdsSettingsData(
    val providers: Array<MediationInfoData>,
    val banner: IntArray,
    val interstitial: IntArray,
    val rewarded: IntArray
) {
    class Builder {
        /**
         * Reads the app's raw resource `cas_settings`; null when it is absent or unreadable.
         */
        fun buildFromResources(context: Context): AdsSettingsData? {
            val id = context.resources.getIdentifier("cas_settings", "raw", context.packageName)
            // getIdentifier gives 0 when the app has no raw cas_settings resource.
            if (id == 0) return null
            return try {
                build(context.resources.openRawResource(id).bufferedReader().use { it.readText() })
            } catch (e: Throwable) {
                e.logException("AdsSettingsData")
                null
            }
        }

        fun build(json: String): AdsSettingsData {
            val root = JSONObject(json)
            // providers is required, as are each entry's net and identifier; a missing one throws
            // JSONException, which buildFromResources turns into null.
            val list = root.getJSONArray("providers")
            val providers = Array(list.length()) {
                val item = list.getJSONObject(it)
                // A missing lvl or load_mode reads 0, missing flags read false, and missing
                // settings read "{}", so readSettings always has an object to parse.
                MediationInfoData(
                    item.getString("net"),
                    item.getString("identifier"),
                    item.optInt("lvl"),
                    item.optInt("load_mode"),
                    item.optBoolean("isBlocked"),
                    item.optBoolean("isDemo"),
                    item.optJSONObject("settings")?.toString() ?: "{}"
                )
            }
            return AdsSettingsData(
                providers,
                indices(root.optJSONArray("banner")),
                indices(root.optJSONArray("interstitial")),
                indices(root.optJSONArray("rewarded"))
            )
        }

        /**
         * A missing type array gives an empty IntArray, so the lambda and its !! never run on
         * null.
         */
        private fun indices(array: JSONArray?): IntArray = IntArray(array?.length() ?: 0) { array!!.getInt(it) }
    }
}

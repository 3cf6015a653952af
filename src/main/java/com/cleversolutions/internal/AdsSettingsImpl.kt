/*
 * Holds the ad settings and announces changes to listeners. Children tagging and content rating
 * notify filterChangedEvent, while muting, native debug and consent notify optionChangedEvent.
 * Each such setter stores the new value first and then walks the event's linked nodes, so
 * listeners read the updated property. Consent and the wait-before-initialize flag share one byte
 * state, so their setters depend on each other's order. Companion helpers read SharedPreferences
 * through the weak activity holder and fall back to null or an empty string when no context is
 * available.
 */
package com.cleversolutions.internal

import android.content.Context
import android.content.SharedPreferences
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.ContentRating
import com.cleversolutions.ads.LoadingManagerMode
import com.cleversolutions.basement.CASWeakActivity
import com.cleversolutions.basement.Debug
import com.cleversolutions.basement.Event
import com.cleversolutions.basement.logException
import java.util.HashSet

class AdsSettingsImpl : AdsSettings {

    override var loadingMode: LoadingManagerMode = LoadingManagerMode.Optimal

    override var isTaggedForChildren = false
        set(forChildren) {
            field = forChildren
            // Notify every listener; a failing listener does not stop the others
            var node = filterChangedEvent.root
            while (node != null) {
                // next is read before the listener runs, so the walk does not rely on the node's
                // link after the call.
                val next = node.next
                try {
                    node.value.onTaggedForChildrenChanged(forChildren)
                } catch (e: Throwable) {
                    e.logException("SafeEvent")
                }
                node = next
            }
        }

    override var mutedAdSounds: Boolean = false
        set(muted) {
            field = muted
            Debug.log("Mute ad changed to $muted")
            var node = optionChangedEvent.root
            while (node != null) {
                val next = node.next
                try {
                    node.value.onMuteAdSoundsChanged(muted)
                } catch (e: Throwable) {
                    e.logException("SafeEvent")
                }
                node = next
            }
        }

    /**
     * There is no backing field: the value lives in the global Debug.isDebugBuild, so this setting
     * changes a flag read outside these settings.
     */
    override var nativeDebug: Boolean
        get() = Debug.isDebugBuild
        set(debug) {
            Debug.logWarning("Native debug mode changed to $debug")
            Debug.isDebugBuild = debug
            var node = optionChangedEvent.root
            while (node != null) {
                val next = node.next
                try {
                    node.value.onNativeDebugChanged(debug)
                } catch (e: Throwable) {
                    e.logException("SafeEvent")
                }
                node = next
            }
        }

    override var bannerRefreshInterval: Int = 30

    override var analyticsCollectionEnabled: Boolean = false

    override var contentRating: ContentRating = ContentRating.None
        set(rating) {
            field = rating
            var node = filterChangedEvent.root
            while (node != null) {
                val next = node.next
                try {
                    node.value.onRatingFilterChanged(rating)
                } catch (e: Throwable) {
                    e.logException("SafeEvent")
                }
                node = next
            }
        }

    @Suppress("kotlin:S1659")
    private val testDeviceIDs = HashSet<String>()

    override val optionChangedEvent = Event<AdsSettings.OptionsListener>()

    override val filterChangedEvent = Event<AdsSettings.FilterListener>()

    // -1: not set, 0: denied, 1: granted, 2: waiting for consent before initialization
    private var consentState: Byte = -1

    override var consent: Boolean
        get() = consentState == 1.toByte()
        set(value) {
            Debug.log("Consent changed to $value")
            // Once consent is set, the state is 0 or 1, and any later assignment to
            // isWaitConsentToInitialize throws.
            consentState = if (value) 1 else 0
            var node = optionChangedEvent.root
            while (node != null) {
                val next = node.next
                try {
                    node.value.onConsentChanged(value)
                } catch (e: Throwable) {
                    e.logException("SafeEvent")
                }
                node = next
            }
        }

    override var isWaitConsentToInitialize: Boolean
        get() = consentState == 2.toByte()
        set(value) {
            // Only the not-set state passes this check. For example, assigning true moves -1 to 2,
            // and a second assignment then sees 2 and throws.
            if (consentState < 0) {
                // Assigning false while unset leaves the state at -1.
                consentState = if (value) 2 else -1
            } else throw IllegalArgumentException("You cannot use the delay after initializing mediation.")
        }

    override var pluginPlatformName: String? = null

    override var pluginPlatformVersion: String? = null

    /**
     * Returns the live internal set rather than a copy, so callers can add or remove IDs directly.
     */
    override fun getTestDeviceIDs(): HashSet<String> {
        return testDeviceIDs
    }

    companion object {

        const val data_storage = "CASdatalimitedprefs"
        const val lastInfoPrefs = "lastadsinfoshowmediation"
        const val timeStampRemoteUpdatePrefs = "adsremotelasttime"

        /**
         * 1000 × 5 = 5000 milliseconds.
         */
        const val minimum_banner_visible_time = 1000L * 5L // 5sec

        const val UNITY_PLATFORM = "Unity"

        fun getPrefsString(key: String): String {
            // Yields an empty string both when preferences are unavailable and when the key is
            // absent, so callers cannot tell the two cases apart.
            return getSharedPreferences()?.getString(key, "") ?: ""
        }

        fun getSharedPreferences(): SharedPreferences? {
            try {
                // If no weak activity instance or context exists, the method falls through to
                // return null.
                val app = CASWeakActivity.instance?.context
                if (app != null) {
                    return app.getSharedPreferences("com.cleversolutions.ads", Context.MODE_PRIVATE)
                }
            } catch (e: Throwable) {
                // Any failure is logged and swallowed, so callers receive null instead of an
                // exception.
                e.logException()
            }
            return null
        }
    }
}

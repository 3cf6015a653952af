/*
 * Checks AdsSettingsImpl: every option change reaches each subscribed listener in order, even
 * after one listener throws, and once consent is given the wait for consent can no longer be
 * turned off.
 */
package com.cleversolutions

import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.ContentRating
import com.cleversolutions.internal.AdsSettingsImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdsSettingsTest {

    private val heard = mutableListOf<String>()

    /**
     * Records each call in heard; when fails is set it then throws, to show that the next listener
     * is still called.
     */
    private inner class Options(private val fails: Boolean) : AdsSettings.OptionsListener {
        override fun onMuteAdSoundsChanged(muted: Boolean) = hear("muted $muted")
        override fun onNativeDebugChanged(debug: Boolean) = hear("debug $debug")
        override fun onConsentChanged(consent: Boolean) = hear("consent $consent")
        private fun hear(what: String) {
            heard.add(what)
            if (fails) throw IllegalStateException("listener failed")
        }
    }

    @Test
    fun changesReachEveryListenerAndConsentEndsTheWait() {
        val settings = AdsSettingsImpl()
        settings.optionChangedEvent.add(Options(fails = true))
        settings.optionChangedEvent.add(Options(fails = false))
        settings.filterChangedEvent.add(object : AdsSettings.FilterListener {
            override fun onTaggedForChildrenChanged(forChildren: Boolean) {
                heard.add("children $forChildren")
            }
            override fun onRatingFilterChanged(rating: ContentRating) {
                heard.add("rating $rating")
            }
        })

        // The flag is set before consent and is checked to read back true.
        settings.isWaitConsentToInitialize = true
        assertTrue(settings.isWaitConsentToInitialize)
        settings.mutedAdSounds = true
        settings.nativeDebug = true
        settings.consent = true
        settings.isTaggedForChildren = true
        settings.contentRating = ContentRating.PG

        // Each option event appears twice, once for each Options listener, because the first
        // listener throwing does not stop the second; the filter events appear once.
        assertEquals(
            listOf("muted true", "muted true", "debug true", "debug true", "consent true", "consent true",
                "children true", "rating PG"),
            heard
        )
        assertTrue(settings.consent)
        // Once consent is set, turning the wait off is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { settings.isWaitConsentToInitialize = false }
    }
}

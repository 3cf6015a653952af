/*
 * Checks the interstitial and rewarded managers from end to end: load events, a show with its
 * click and close, reward completion, each reason a show is refused, and analytics logged only
 * when enabled and outside demo mode.
 */
package com.cleversolutions

import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.mediation.AdAgent
import com.cleversolutions.basement.CASAnalytics
import com.cleversolutions.internal.AdsSettingsImpl
import com.cleversolutions.internal.InterstitialManager
import com.cleversolutions.internal.MediationManagerImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class FullscreenAdTest {

    /**
     * The selector is called again on each poll, so a manager replaced while waiting is still
     * seen; the manager it gives once cached is returned.
     */
    private fun MediationManagerImpl.loaded(manager: MediationManagerImpl.() -> InterstitialManager): InterstitialManager {
        waitUntil("loaded") { manager().isAdCached() }
        return manager()
    }

    @Test
    fun interstitialLoadsShowsAndReportsClickAndClose() {
        val events = mutableListOf<String>()
        val manager = startMediation {
            onAdLoadEvent.add(object : AdLoadCallback {
                override fun onAdLoaded(type: AdType) {
                    events.add("loaded $type")
                }

                override fun onAdFailedToLoad(type: AdType, error: String) {}
            })
        }.loaded { interstitialManager }
        assertTrue(events.toString(), "loaded Interstitial" in events)
        val callback = manager.showAd()
        val agent = callback.shown as AdAgent
        // True while the shown interstitial is open, and false again after it closes.
        assertTrue(manager.parent.isFullscreenAdVisible())
        agent.onAdClicked()
        agent.onAdClosed()
        waitUntil("closed") { "closed" in callback.events }
        // The shown event names the entry that served the ad, UnityAds_High.
        assertEquals(listOf("shown UnityAds_High", "clicked", "closed"), callback.events)
        assertEquals(false, manager.parent.isFullscreenAdVisible())
    }

    @Test
    fun rewardedCompletionReachesOnComplete() {
        val callback = startMediation().loaded { rewardedManager }.showAd()
        (callback.shown as AdAgent).onAdCompleted()
        waitUntil("complete") { "complete" in callback.events }
    }

    @Test
    fun showIsRefusedWithItsReason() {
        val empty = RecordingCallback()
        // An empty providers array leaves nothing to show, so the show is refused at once.
        startMediation(json = """{"providers": []}""").interstitialManager.show(empty, null)
        assertEquals(listOf("failed Show Failed. Mediation list is empty"), empty.events)

        val manager = startMediation().loaded { interstitialManager }
        manager.showAd()
        val twice = RecordingCallback()
        // A second show while an ad is displayed is refused with its own reason.
        manager.show(twice, null)
        assertEquals(listOf("failed Show Failed. Ad already displayed"), twice.events)

        // The ad is still displayed, yet the disabled reason is given, so the disabled check comes
        // before the displayed one.
        manager.onDisable()
        val disabled = RecordingCallback()
        manager.show(disabled, null)
        assertEquals(listOf("failed Show Failed. Manager is disabled!"), disabled.events)

        val noFill = RecordingCallback()
        // An AdMob entry without an ad_unit never caches an ad, so the show finds nothing and
        // reports No Fill.
        val noUnit = """{"providers": [{"net": "AdMob", "identifier": "NoUnit", "settings": {"app_id": "a"}}],
            "interstitial": [0]}"""
        startMediation(json = noUnit).interstitialManager.show(noFill, null)
        assertEquals(listOf("failed No Fill"), noFill.events)

        val throwing = RecordingCallback()
        // show_error makes the adapter's show fail; the failure is reported as No Fill, and the
        // manager is not left visible.
        val showError = """{"providers": [{"net": "AdMob", "identifier": "Throws",
            "settings": {"app_id": "a", "ad_unit": "u", "show_error": "broken"}}], "interstitial": [0]}"""
        val failing = startMediation(json = showError).loaded { interstitialManager }
        failing.show(throwing, null)
        assertEquals(listOf("failed No Fill"), throwing.events)
        assertFalse(failing.isVisible())
    }

    @Test
    fun analyticsAreLoggedOnlyWhenEnabledOutsideDemoMode() {
        // Resets the log, runs one show with the two flags, and returns the CASAnalytics lines.
        fun analyticsOfAShow(enabled: Boolean, demo: Boolean): List<String> {
            ShadowLog.reset()
            val settings = AdsSettingsImpl().apply { analyticsCollectionEnabled = enabled }
            val mediation = startMediation(settings) { isDemoAdMode = demo }
            mediation.loaded { interstitialManager }.showAd()
            return ShadowLog.getLogsForTag(CASAnalytics.TAG).map { it.msg }
        }
        val logged = analyticsOfAShow(enabled = true, demo = false)
        // TryShow is logged with the adapter identifier, and then Shown.
        assertTrue(logged.toString(), logged.any { "action=TryShow" in it && "adapter=UnityAds_High" in it })
        assertTrue(logged.toString(), logged.any { "action=Shown" in it })
        assertEquals(emptyList<String>(), analyticsOfAShow(enabled = false, demo = false))
        assertEquals(emptyList<String>(), analyticsOfAShow(enabled = true, demo = true))
    }
}

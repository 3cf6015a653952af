/*
 * Checks the banner manager. A shown banner's view is visible, then hidden with a closed event; a
 * size change shows a new ad loaded at that size; and disabling a shown banner reports a failure
 * and hides the view.
 */
package com.cleversolutions

import android.view.View
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.mediation.AdBannerAgent
import com.cleversolutions.internal.BannerManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BannerTest {

    /**
     * Waits for a cached banner, then shows it, and returns the manager with the callback that
     * recorded the show.
     */
    private fun shownBanner(): Pair<BannerManager, RecordingCallback> {
        val manager = startMediation().bannerManager
        waitUntil("loaded") { manager.isAdCached() }
        return manager to manager.showAd()
    }

    private fun RecordingCallback.view() = shown?.getView() as View

    @Test
    fun showsTheLoadedBannerAndHidesIt() {
        val (manager, callback) = shownBanner()
        assertEquals(View.VISIBLE, callback.view().visibility)
        manager.hide()
        waitUntil("closed") { "closed" in callback.events }
        assertEquals(listOf("shown UnityAds_High", "closed"), callback.events)
        assertEquals(View.GONE, callback.view().visibility)
    }

    @Test
    fun sizeChangeShowsAnAdOfTheNewSize() {
        val (manager, callback) = shownBanner()
        val size = AdSize(728, 90)
        // Cleared so that the wait below sees only the show at the new size.
        callback.shown = null
        manager.updateSize(size)
        waitUntil("shown at the new size") { callback.shown != null }
        assertEquals(size, (callback.shown as AdBannerAgent).loadedSize)
        assertEquals(View.VISIBLE, callback.view().visibility)
    }

    @Test
    fun disablingAShownBannerReportsIt() {
        val (manager, callback) = shownBanner()
        manager.onDisable()
        // Only the last event is checked, because the shown event came before it.
        assertEquals("failed Ad is disabled", callback.events.last())
        assertEquals(View.GONE, callback.view().visibility)
    }
}

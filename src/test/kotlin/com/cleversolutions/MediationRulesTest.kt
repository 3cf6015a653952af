/*
 * Checks the interstitial manager's rules on Robolectric's clock: tiered waterfall requests and
 * retries after an error, stack size by loading mode, request timeouts, one loading agent per
 * network in load_mode 2, networks starting on first need or failing, waiting for consent, pause,
 * ignore toggling, and agents handed over when a list is reapplied. Agent histories are read back
 * from the status lines that MediationManagerImpl logs.
 */
package com.cleversolutions

import android.os.SystemClock
import com.cleversolutions.ads.AdStatus
import com.cleversolutions.ads.LoadingManagerMode
import com.cleversolutions.basement.Debug
import com.cleversolutions.internal.AdsSettingsData
import com.cleversolutions.internal.AdsSettingsImpl
import com.cleversolutions.internal.InterstitialManager
import com.cleversolutions.internal.MediationManagerImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

// Instrumented, the library reads the time from Robolectric's clock that the tests let run
@Config(instrumentedPackages = ["com.cleversolutions.ads", "com.cleversolutions.basement", "com.cleversolutions.internal"])
@RunWith(RobolectricTestRunner::class)
class MediationRulesTest {

    /**
     * Settings with nativeDebug on, passed to the tests that read agent histories.
     */
    private val debug = AdsSettingsImpl().apply { nativeDebug = true }

    /** A mediation list of interstitial entries: net, identifier, lvl, load_mode and settings. */
    private fun list(vararg entries: String) =
        """{"providers": [${entries.joinToString()}], "interstitial": [${entries.indices.joinToString()}]}"""

    /**
     * Defaults are lvl 0, load_mode 1 (Parallel), app_id a and ad_unit u. Used with list, entry i
     * sits at interstitial index i, so status[i] is its agent.
     */
    private fun entry(net: String, id: String, lvl: Int = 0, mode: Int = 1, settings: String = """"ad_unit": "u"""") =
        """{"net": "$net", "identifier": "$id", "lvl": $lvl, "load_mode": $mode, "settings": {"app_id": "a", $settings}}"""

    /** The statuses the agent of [id] went through, as MediationManagerImpl.changeAdStatus logs them. */
    private fun history(id: String) = ShadowLog.getLogsForTag(Debug.TAG).mapNotNull { item ->
        Regex("\\[$id] (\\w+)").find(item.msg)?.groupValues?.get(1)?.takeIf { name -> AdStatus.values().any { it.name == name } }
    }

    /** Waits for [status] to be logged once more for [id]; gives the milliseconds it took. */
    private fun timeUntil(id: String, status: String): Long {
        // Earlier occurrences are counted first, so a status already logged does not end the wait
        // at once.
        val count = history(id).count { it == status }
        val start = SystemClock.uptimeMillis()
        waitUntil("$id $status") { history(id).count { it == status } > count }
        // Measured on Robolectric's uptime, so the result is in simulated milliseconds.
        return SystemClock.uptimeMillis() - start
    }

    private val MediationManagerImpl.inter: InterstitialManager get() = interstitialManager

    @Test
    fun waterfallRequestsTierByTierAndRetriesAFailedProviderAfterTheInterval() {
        // Two lvl 2 entries form the top tier and one lvl 1 entry forms a lower tier; Top_NoUnit
        // lacks an ad_unit, so its load fails.
        val mediation = startMediation(debug, list(
            entry("AdMob", "Top_NoUnit", lvl = 2, settings = """"none": 0"""),
            entry("UnityAds", "Top", lvl = 2),
            entry("AdMob", "Low", lvl = 1)
        ))
        waitUntil("loaded") { mediation.inter.isAdCached() }
        assertEquals(listOf("FirstStart", "Loading", "Error"), history("Top_NoUnit"))
        assertEquals(listOf("FirstStart", "Loading", "Idle"), history("Top"))
        // Once the top tier has an ad, the lvl 1 entry gets no agent at all.
        assertNull("a lower tier is not requested", mediation.inter.status[2])
        val inError = timeUntil("Top_NoUnit", "Idle")
        // An agent in Error turns Idle again about 30 seconds later; the upper bound allows slack
        // for polling.
        assertTrue("$inError", inError in 30_000L..32_200L)
        // Back in Idle, the agent is requested again and fails again.
        assertEquals(listOf("Loading", "Error"), history("Top_NoUnit").takeLast(2))
    }

    @Test
    fun stackSizeFollowsTheLoadingMode() {
        // A load_ms of 5000 is read back below as a lastResponseTime of 5.
        val slowLoad = """"ad_unit": "u", "load_ms": 5000"""
        val entries = arrayOf(entry("AdMob", "A", settings = slowLoad), entry("AdMob", "B", settings = slowLoad))
        val optimal = startMediation(AdsSettingsImpl(), list(*entries))
        // Under the default mode both entries load at the same time.
        waitUntil("both requested") { optimal.inter.status.all { it?.status == AdStatus.Loading } }
        waitUntil("loaded") { optimal.inter.status[0]!!.isAdCached }
        assertEquals(5, optimal.inter.status[0]!!.lastResponseTime)
        val settings = AdsSettingsImpl().apply { loadingMode = LoadingManagerMode.HighePerformance }
        val performance = startMediation(settings, list(*entries))
        waitUntil("first requested") { performance.inter.status[0]?.status == AdStatus.Loading }
        // HighePerformance requests only the first entry; the second has no agent yet.
        assertNull(performance.inter.status[1])
    }

    @Test
    fun anUnansweredLoadTimesOutThenTurnsIdle() {
        // A load_ms of 900000 never answers within the test, so the request has to time out.
        val mediation = startMediation(debug, list(entry("AdMob", "Silent", settings = """"ad_unit": "u", "load_ms": 900000""")))
        waitUntil("requested") { "Loading" in history("Silent") }
        val loading = timeUntil("Silent", "Timeout")
        // Timeout comes about 6 to 8 seconds after Loading, with the error "Request timeout", and
        // Idle follows about 30 seconds later.
        assertTrue("$loading", loading in 6_000L..8_200L)
        assertEquals("Request timeout", mediation.inter.status[0]!!.error)
        val timedOut = timeUntil("Silent", "Idle")
        assertTrue("$timedOut", timedOut in 30_000L..32_200L)
    }

    @Test
    fun oneAgentOfANetworkLoadsAtATimeInLoadModeTwo() {
        // Two UnityAds entries use load_mode 2, and one AdMob entry uses Parallel.
        val mediation = startMediation(AdsSettingsImpl(), list(
            entry("UnityAds", "A", mode = 2, settings = """"ad_unit": "u", "load_ms": 1000"""),
            entry("UnityAds", "B", mode = 2),
            entry("AdMob", "C", settings = """"ad_unit": "u", "load_ms": 1000""")
        ))
        val status = mediation.inter.status
        // Waiting for the third entry ensures the first two were tried; B is held in FirstStart
        // while A loads.
        waitUntil("requested") { status[2]?.status == AdStatus.Loading }
        assertEquals(AdStatus.Loading, status[0]!!.status)
        assertEquals(AdStatus.FirstStart, status[1]!!.status)
        assertEquals("Another is already processed", status[1]!!.error)
        // requesting maps a net name to its one loading agent, and it empties once A caches an ad.
        assertSame(status[0], mediation.inter.requesting["UnityAds"])
        waitUntil("loaded") { status[0]!!.isAdCached }
        assertTrue(mediation.inter.requesting.isEmpty())
    }

    @Test
    fun networksStartOnFirstNeedOrFailOrRefuse() {
        // The interstitial order 1, 2, 0 puts Unity_NoApp at status[0] and AdMob_Blocked at
        // status[1]; the banner order 3, 0 puts Kidoz_B first.
        val json = """{"providers": [
            ${entry("AdMob", "AdMob_A")},
            {"net": "UnityAds", "identifier": "Unity_NoApp", "settings": {"ad_unit": "u"}},
            {"net": "AdMob", "identifier": "AdMob_Blocked", "isBlocked": true, "settings": {"ad_unit": "u"}},
            ${entry("Kidoz", "Kidoz_B")}
        ], "banner": [3, 0], "interstitial": [1, 2, 0]}"""
        val mediation = startMediation(json = json) {
            // Inside the startMediation block, every network is still Pending.
            assertTrue(networks!!.values.all { it.state == AdStatus.Pending })
        }
        waitUntil("loaded") { mediation.inter.isAdCached() && mediation.bannerManager.isAdCached() }
        val networks = mediation.networks!!
        assertEquals(AdStatus.Idle, networks["AdMob"]!!.state)
        assertEquals(AdStatus.InitFailed, networks["UnityAds"]!!.state)
        // Unity_NoApp has no app_id, so UnityAds fails to initialize, and its agent carries the
        // network's error.
        assertEquals("No app_id for UnityAds", networks["UnityAds"]!!.errorMessage)
        val inter = mediation.inter.status
        assertEquals("No app_id for UnityAds", inter[0]!!.error)
        assertEquals(AdStatus.InitFailed, inter[1]!!.status)
        val banner = mediation.bannerManager.status[0]!!
        // Kidoz_B, first for banners, reports NotSupportedType.
        assertEquals(AdStatus.NotSupportedType, banner.status)
        assertEquals("Banner is not supported", banner.error)
    }

    @Test
    fun noNetworkStartsBeforeConsentWhenAskedToWait() {
        val settings = AdsSettingsImpl().apply { isWaitConsentToInitialize = true }
        val mediation = startMediation(settings)
        val start = SystemClock.uptimeMillis()
        // Ten simulated seconds pass with no network leaving Pending while consent is awaited.
        waitUntil("some time") { SystemClock.uptimeMillis() - start > 10_000 }
        assertTrue(mediation.networks!!.values.all { it.state == AdStatus.Pending })
        // Setting consent updates the stacks through the listener that MediationManagerImpl
        // subscribed, and loading goes ahead.
        settings.consent = true
        waitUntil("loaded") { mediation.inter.isAdCached() }
    }

    @Test
    fun pausedMediationRequestsNothing() {
        val mediation = startMediation { paused = true }
        val start = SystemClock.uptimeMillis()
        waitUntil("some time") { SystemClock.uptimeMillis() - start > 10_000 }
        // While paused, no manager creates any agent.
        assertTrue(mediation.inter.status.all { it == null })
        mediation.paused = false
        waitUntil("loaded") { mediation.inter.isAdCached() }
    }

    @Test
    fun toggledAgentsAreSkippedOrIgnoredAndBack() {
        val mediation = startMediation()
        waitUntil("loaded") { mediation.inter.isAdCached() }
        val agent = mediation.inter.status[1]!!
        // Toggling the cached agent makes it Skiped and lets the next entry load; toggling it
        // again gives Idle.
        agent.toggleIgnoreMode()
        assertEquals(AdStatus.Skiped, agent.status)
        waitUntil("the next provider loaded") { mediation.inter.status[2]?.isAdCached == true }
        agent.toggleIgnoreMode()
        assertEquals(AdStatus.Idle, agent.status)
        // currStatus is set directly to reach the other branch, where Pending toggles to Ignored
        // and back.
        agent.currStatus = AdStatus.Pending
        agent.toggleIgnoreMode()
        assertEquals(AdStatus.Ignored, agent.status)
        agent.toggleIgnoreMode()
        assertEquals(AdStatus.Pending, agent.status)
    }

    @Test
    fun aReappliedListTakesOverTheAgentsThatStayAndTheCallback() {
        val mediation = startMediation()
        val old = mediation.inter
        waitUntil("loaded") { old.isAdCached() }
        val callback = RecordingCallback()
        old.show(callback, null)
        val shown = old.status[1]!!
        val kept = old.mediationInfos[1]
        // Data class equality matches the kept entry, so its agent, its cached ad and the pending
        // callback move to the new manager at index 1; the copy under a new identifier is a
        // different entry.
        val data = AdsSettingsData(arrayOf(old.mediationInfos[3].copy(identifier = "New"), kept), intArrayOf(), intArrayOf(0, 1), intArrayOf())
        mediation.applySettings(data)
        val new = mediation.inter
        assertSame(shown, new.status[1])
        assertTrue("the kept agent keeps its ad", shown.isAdCached)
        assertEquals(1, new.activeIndex)
        assertSame(callback, new.activeCallback)
        // The old manager gives up the callback and is disabled.
        assertNull(old.activeCallback)
        assertFalse(old.isEnabled())
    }
}

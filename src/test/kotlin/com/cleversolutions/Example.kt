/*
 * Walks the whole ad flow with printed output. It waits for each full-screen type to load and
 * shows it, then plays the network's side by calling the agent's click, reward and close
 * callbacks, and finally shows and hides a banner.
 */
package com.cleversolutions

import android.view.View
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.mediation.AdAgent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/**
 * The example app: starts the mediation over its Activity and shows an interstitial, a rewarded ad
 * and a banner from the stand-in networks. Run it with `mvn -q test -Dtest=Example`.
 */
@RunWith(RobolectricTestRunner::class)
class Example {

    @Test
    fun run() {
        // Sends Robolectric's log output to standard out, so the library's logs print between the
        // steps.
        ShadowLog.stream = System.out
        // Collects the ad types reported as loaded; the waits below poll this set.
        val loaded = mutableSetOf<AdType>()
        val mediation = startMediation {
            onAdLoadEvent.add(object : AdLoadCallback {
                override fun onAdLoaded(type: AdType) {
                    println("Loaded: $type")
                    loaded.add(type)
                }

                override fun onAdFailedToLoad(type: AdType, error: String) = println("Failed to load: $type $error")
            })
        }

        for ((type, manager) in listOf(
            AdType.Interstitial to mediation.interstitialManager,
            AdType.Rewarded to mediation.rewardedManager
        )) {
            waitUntil("$type loaded") { type in loaded }
            println("Show $type")
            val callback = RecordingCallback(print = true)
            manager.show(callback, null)
            waitUntil("$type shown") { callback.shown != null }
            // The handler given to onShown is the AdAgent itself, so the test calls its callbacks
            // the way a network would.
            val agent = callback.shown as AdAgent
            println("The network reports a click")
            agent.onAdClicked()
            // Only the rewarded ad reports completion.
            if (type == AdType.Rewarded) {
                println("The network reports the reward")
                agent.onAdCompleted()
            }
            println("The network reports the close")
            agent.onAdClosed()
            waitUntil("$type closed") { "closed" in callback.events }
        }

        waitUntil("Banner loaded") { AdType.Banner in loaded }
        println("Show Banner")
        val banner = RecordingCallback(print = true)
        mediation.bannerManager.show(banner, null)
        waitUntil("Banner shown") { banner.shown != null }
        // Printed once after the show and once after the hide, giving true and then false.
        println("Banner view visible: ${(banner.shown?.getView() as View).visibility == View.VISIBLE}")
        mediation.bannerManager.hide()
        waitUntil("Banner hidden") { "closed" in banner.events }
        println("Banner view visible: ${(banner.shown?.getView() as View).visibility == View.VISIBLE}")
    }
}

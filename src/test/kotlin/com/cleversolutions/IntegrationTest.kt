/*
 * Runs IntegrationHelper over a Robolectric Activity and checks the lines it logs: each checked
 * setting, permission, dependency and adapter, the rating conflicts between the app and each
 * network, and the last shown mediation entry saved in preferences.
 */
package com.cleversolutions

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.provider.Settings
import com.cleversolutions.ads.ContentRating
import com.cleversolutions.internal.AdsSettingsImpl
import com.cleversolutions.internal.IntegrationHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class IntegrationTest {

    /** An app that ships no mediation list of its own. */
    class NoSettingsActivity : Activity() {
        /**
         * Only the application context reports a different package name; the test expects this to
         * make the default settings check NOT VERIFIED.
         */
        override fun getApplicationContext(): Context = object : ContextWrapper(super.getApplicationContext()) {
            override fun getPackageName() = "com.cleversolutions.nosettings"
        }
    }

    private fun check(rating: ContentRating, activity: Class<out Activity> = Activity::class.java): List<String> {
        ShadowLog.reset()
        val app = Robolectric.buildActivity(activity).setup().get()
        // A fixed ANDROID_ID makes the reported Device ID line the same on every run.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "example-device")
        // The trailing () invokes the helper, which logs under the CASIntegrationHelper tag.
        IntegrationHelper(app, rating)()
        return ShadowLog.getLogsForTag("CASIntegrationHelper").map { it.msg }
    }

    @Test
    fun integrationCheckReportsEachSection() {
        val lines = check(ContentRating.None)
        for (line in listOf(
            ">> Default settings - VERIFIED",
            ">> android.permission.INTERNET - VERIFIED",
            ">> android.permission.VIBRATE - MISSING",
            "Google Mobile Ads Application ID - MISSING",
            ">> org.greenrobot:eventbus:3.1.1 - MISSING",
            ">> AdMob version: stand-in 1.0 - VERIFIED",
            ">> UnityAds version: stand-in 1.0 - VERIFIED",
            ">> Kidoz version: stand-in 1.0 - VERIFIED",
            "Google Play Services - MISSING",
            "Device ID: 8B253098D644B130705ECBFBBD54E8EA (use this for test devices)"
        )) assertTrue(line, line in lines)
        assertTrue(">> Default settings - NOT VERIFIED" in check(ContentRating.None, NoSettingsActivity::class.java))
    }

    @Test
    fun ratingConflictsWithANetworkAreLogged() {
        // Keeps only the rating-conflict lines of one check.
        fun conflicts(rating: ContentRating) = check(rating).filter { "targets content rating" in it }
        // AdMob and UnityAds target PG and Kidoz targets G; app rating T is reported only against
        // Kidoz, G against the two PG networks, and PG against none.
        assertEquals(listOf("Kidoz targets content rating: G, but your application targets T rating"), conflicts(ContentRating.T))
        assertEquals(
            listOf("AdMob", "UnityAds").map { "$it targets content rating: PG, but your application targets G rating" },
            conflicts(ContentRating.G)
        )
        assertEquals(emptyList<String>(), conflicts(ContentRating.PG))
    }

    @Test
    fun theLastShownMediationIsRemembered() {
        val manager = startMediation().interstitialManager
        waitUntil("loaded") { manager.isAdCached() }
        manager.show(RecordingCallback(), null)
        // The preference key joins a prefix with the ad type name, and its value is the shown
        // entry's identifier.
        assertEquals("UnityAds_High", AdsSettingsImpl.getPrefsString("lastadsinfoshowmediationInterstitial"))
    }
}

/*
 * Test helpers that drive mediation the way an app would. startMediation builds the manager over a
 * Robolectric Activity. waitUntil then advances the main looper's clock until a condition holds,
 * for example until loading finishes. showAd shows an ad and returns a RecordingCallback, whose
 * events list is what tests check.
 */
package com.cleversolutions

import android.app.Activity
import android.os.Looper
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.basement.CallHandler
import com.cleversolutions.internal.AdBaseManager
import com.cleversolutions.internal.AdsSettingsData
import com.cleversolutions.internal.AdsSettingsImpl
import com.cleversolutions.internal.MediationManagerImpl
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.CountDownLatch

/**
 * Starts the mediation over an Activity, as an app does; with [json], on that mediation list instead.
 * The background thread is held meanwhile, so nothing is requested before [configure] has run.
 */
fun startMediation(
    settings: AdsSettingsImpl = AdsSettingsImpl(),
    json: String? = null,
    configure: MediationManagerImpl.() -> Unit = {}
): MediationManagerImpl {
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val hold = CountDownLatch(1)
    // This posted task blocks on the latch, so work the constructor or configure posts to
    // CallHandler waits behind it.
    CallHandler.post { hold.await() }
    try {
        return MediationManagerImpl(activity, settings).apply {
            // The parsed list is applied before configure runs, so configure already sees the
            // mediation list from json.
            json?.let { applySettings(AdsSettingsData.Builder().build(it)) }
            configure()
        }
    } finally {
        // The latch is released in finally, so CallHandler is freed even if the constructor or
        // configure throws.
        hold.countDown()
    }
}

/** Lets the clock run by [stepMs] steps, with the main and background threads working, until [done]. */
fun waitUntil(what: String, stepMs: Long = 100, maxMs: Long = 600_000, done: () -> Boolean) {
    // waited counts simulated milliseconds, not real ones. With the defaults, done() is checked
    // before each 100 ms step, so the wait fails only after 6001 steps leave it at 600_100.
    var waited = 0L
    while (!done()) {
        if (waited > maxMs) fail("Timed out waiting: $what")
        // This gives other threads 2 ms of real time between clock steps.
        Thread.sleep(2)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
        waited += stepMs
    }
}

/** Shows the manager's ad, as an app does, and waits until it is shown. */
internal fun AdBaseManager.showAd(): RecordingCallback {
    val callback = RecordingCallback()
    show(callback, null)
    // Only onShown sets shown, so a show that ends in onShowFailed makes this wait fail with a
    // timeout rather than return.
    waitUntil("shown") { callback.shown != null }
    return callback
}

/** An app's AdCallback: writes each event down. */
class RecordingCallback(private val print: Boolean = false) : AdCallback {
    /**
     * Events are kept in the order they arrive, such as "shown <identifier>", "clicked", "closed".
     */
    val events = mutableListOf<String>()
    /**
     * This holds the handler from the latest onShown and stays null until an ad is shown.
     */
    var shown: AdStatusHandler? = null

    private fun add(event: String) {
        events.add(event)
        if (print) println("  callback: $event")
    }

    override fun onShown(ad: AdStatusHandler) {
        shown = ad
        add("shown ${ad.identifier}")
    }

    override fun onShowFailed(message: String) = add("failed $message")
    override fun onClicked() = add("clicked")
    override fun onComplete() = add("complete")
    override fun onClosed() = add("closed")
}

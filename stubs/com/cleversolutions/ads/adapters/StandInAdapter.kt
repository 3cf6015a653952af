// Stand-in for an ad network's adapter: no ad network is reached. Each AdNetwork constant has a
// subclass at the name that AdNetwork.createProvider loads. The network needs an "app_id" among
// its entries' settings to initialize; an agent loads when its entry's settings give an "ad_unit"
// (after "load_ms" milliseconds when given) and fails to load when they give none. A shown
// interstitial or rewarded agent reports onAdShown(), or throws the entry's "show_error" when
// given; a banner's view is made visible. Clicks,
// completion and closing are reported by the example or a test calling onAdClicked(),
// onAdCompleted() and onAdClosed() on the shown agent.
package com.cleversolutions.ads.adapters

import android.view.View
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.MediationInfo
import com.cleversolutions.ads.mediation.AdAgent
import com.cleversolutions.ads.mediation.AdBannerAgent
import com.cleversolutions.ads.mediation.AdProvider
import com.cleversolutions.ads.mediation.NetworkWrapper
import com.cleversolutions.ads.targetad.TargetAdException
import com.cleversolutions.basement.CASWeakActivity
import com.cleversolutions.basement.CallHandler
import java.util.concurrent.ExecutionException

open class StandInAdapter(private val network: AdNetwork) : AdProvider {
    private var appId = ""

    override fun getVersionAndVerify(): String = "stand-in 1.0"

    override fun prepareSettings(info: MediationInfo, wrapper: NetworkWrapper) {
        if (appId.isEmpty()) appId = info.readSettings().optString("app_id")
    }

    override fun initMain(wrapper: NetworkWrapper) {
        if (appId.isEmpty()) throw ExecutionException("No app_id for ${network.name}", null)
    }

    override fun initBanner(info: MediationInfo): AdBannerAgent = StandInBannerAgent(network, info)

    override fun initInterstitial(info: MediationInfo): AdAgent = StandInAgent(network, info)

    override fun initRewarded(info: MediationInfo): AdAgent = StandInAgent(network, info)
}

/** Reports the load as the network would: loaded when the entry gives an ad unit, else failed. */
internal fun AdAgent.standInRequest(info: MediationInfo): String? {
    val settings = info.readSettings()
    val answer = {
        if (settings.optString("ad_unit").isEmpty()) onAdFailedToLoad("No ad unit")
        else onAdLoaded()
    }
    val delay = settings.optLong("load_ms")
    if (delay > 0) CallHandler.post(delay, answer) else answer()
    return null
}

class StandInAgent(override val network: AdNetwork, private val info: MediationInfo) : AdAgent() {
    override val versionInfo: String = "stand-in 1.0"

    override fun requestAd(): String? = standInRequest(info)

    override fun showAd() {
        info.readSettings().optString("show_error").let { if (it.isNotEmpty()) throw TargetAdException(it) }
        onAdShown()
    }

    override fun getView(): Any? = null
}

class StandInBannerAgent(override val network: AdNetwork, private val info: MediationInfo) : AdBannerAgent() {
    override val versionInfo: String = "stand-in 1.0"
    private var view: View? = null

    override fun requestAd(): String? = standInRequest(info)

    override fun showAd() {
        val shown = view ?: View(CASWeakActivity.instance?.context).also { view = it }
        // BannerManager itself reports a banner as shown
        shown.visibility = View.VISIBLE
    }

    override fun hideAd() {
        view?.visibility = View.GONE
    }

    override fun getView(): Any? = view
}

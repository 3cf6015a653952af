/*
 * Behaves as InterstitialManager for AdType.Rewarded and adds a Reward analytics event whenever an
 * agent reports completion.
 */
package com.cleversolutions.internal

import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.mediation.AdAgent

internal class RewardedManager : InterstitialManager {

    constructor(parent: MediationManagerImpl) : super(AdType.Rewarded, parent)

    constructor(
        settings: IntArray,
        all_providers: Array<MediationInfoData>,
        parent: MediationManagerImpl,
        source: AdBaseManager?
    ) : super(AdType.Rewarded, settings, all_providers, parent, source)

    override fun onCompleted(handler: AdAgent) {
        // The base completion handling runs first, then the event is logged with the agent's
        // index.
        super.onCompleted(handler)
        analyticsLog("Reward", handler.index)
    }
}

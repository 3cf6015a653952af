// Stand-in for the Kidoz network's adapter (see StandInAdapter): it has no banner ads.
package com.cleversolutions.ads.adapters

import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.MediationInfo
import com.cleversolutions.ads.mediation.AdBannerAgent
import com.cleversolutions.ads.targetad.TargetAdException

class KidozAdapter : StandInAdapter(AdNetwork.Kidoz) {
    override fun initBanner(info: MediationInfo): AdBannerAgent = throw TargetAdException("Banner is not supported")
}

// Stand-in for the UnityAds network's adapter (see StandInAdapter).
package com.cleversolutions.ads.adapters

import com.cleversolutions.ads.AdNetwork

class UnityAdsAdapter : StandInAdapter(AdNetwork.UnityAds)

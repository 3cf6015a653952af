// Stand-in for the AdMob network's adapter (see StandInAdapter).
package com.cleversolutions.ads.adapters

import com.cleversolutions.ads.AdNetwork

class AdMobAdapter : StandInAdapter(AdNetwork.AdMob)

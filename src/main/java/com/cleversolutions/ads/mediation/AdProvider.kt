package com.cleversolutions.ads.mediation

import com.cleversolutions.ads.MediationInfo
import com.cleversolutions.ads.targetad.TargetAdException
import org.json.JSONException
import java.lang.reflect.InvocationTargetException
import java.util.concurrent.ExecutionException

/**
 * Mediation Service Provider Interface
 *
 * Provides necessary components for a Mediation Adapter with the required basic functionality.
 */
interface AdProvider {

    @Throws(
            ClassNotFoundException::class,
            IllegalAccessException::class,
            NoSuchFieldException::class,
            NoSuchMethodException::class,
            InvocationTargetException::class
    )
    /**
     * Throws the listed reflection exceptions; callers must expect them when the adapter cannot be
     * verified.
     */
    fun getVersionAndVerify(): String

    @Throws(ExecutionException::class, JSONException::class)
    fun initMain(wrapper: NetworkWrapper)

    @Throws(TargetAdException::class, JSONException::class)
    fun initBanner(info: MediationInfo): AdBannerAgent

    @Throws(TargetAdException::class, JSONException::class)
    fun initInterstitial(info: MediationInfo): AdAgent

    @Throws(TargetAdException::class, JSONException::class)
    fun initRewarded(info: MediationInfo): AdAgent

    /**
     * Applies settings before the agents are initialized.
     * @param wrapper network wrapper
     */
    @Throws(JSONException::class)
    fun prepareSettings(info: MediationInfo, wrapper: NetworkWrapper)
}

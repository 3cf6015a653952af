/*
 * Keeps the Activity without holding it alive, and offers its context and a connectivity check;
 * MediationManagerImpl sets the shared instance.
 */
package com.cleversolutions.basement

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import java.lang.ref.WeakReference

/**
 * Holds the app's Activity weakly.
 */
class CASWeakActivity(activity: Activity) {
    private val activity = WeakReference(activity)

    val context: Context?
        get() = activity.get()

    @Suppress("DEPRECATION")
    val internetReachability: Boolean
        get() {
            val manager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            // False when the Activity is gone, the service is missing, or no network is active.
            return manager?.activeNetworkInfo?.isConnected == true
        }

    companion object {
        @JvmStatic
        var instance: CASWeakActivity? = null
    }
}

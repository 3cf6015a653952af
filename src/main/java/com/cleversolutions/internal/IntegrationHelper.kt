/*
 * Runs an integration check for the hosting app and writes each finding to Logcat under the
 * CASIntegrationHelper tag. Calling the instance as a function drives the sequence in invoke: the
 * default settings resource, manifest permissions, manifest meta-data, support libraries found by
 * class lookup, each AdNetwork's provider, a second Google Play Services meta-data check, and
 * finally the device ID. The manifest, network and Play Services checks catch their failures, so a
 * problem there is logged and the run continues. The content rating given at construction is used
 * only to flag networks whose rating does not fit the app.
 */
package com.cleversolutions.internal

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.pm.PackageManager
import android.provider.Settings
import android.util.Log
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.ContentRating

/**
 * Implementing () -> Unit lets the helper be passed wherever a plain function is expected, and
 * calling it runs the full check against the given activity.
 */
class IntegrationHelper(
    private val activity: Activity,
    private val applicationRating: ContentRating
) : () -> Unit {

    private val TAG: String = "CASIntegrationHelper"

    /**
     * Reads the app's own meta-data bundle and reports whether the Play Services version key and
     * the Mobile Ads application ID key are present. If either is absent, a warning pointing at
     * the manifest step of the integration guide follows.
     */
    private fun validateManifest() {
        Log.i(TAG, "--------------- Manifest meta-data --------------")
        try {
            val applicationInfo = activity.packageManager.getApplicationInfo(
                activity.packageName,
                PackageManager.GET_META_DATA
            )
            var googlePlayServices = false
            // metaData is null when the manifest declares no meta-data, so containsKey would
            // throw. The catch keeps the flag false, and the key is then reported as missing
            // instead of ending the check.
            try {
                googlePlayServices =
                    applicationInfo.metaData.containsKey("com.google.android.gms.version")
            } catch (error: Throwable) {
            }
            if (googlePlayServices) Log.i(TAG, "Google Play Services - VERIFIED")
            else Log.e(TAG, "Google Play Services - MISSING")

            var adsApplicationID = false
            try {
                adsApplicationID =
                    applicationInfo.metaData.containsKey("com.google.android.gms.ads.APPLICATION_ID")
            } catch (error: Throwable) {
            }

            if (adsApplicationID) Log.i(TAG, "Google Mobile Ads Application ID - VERIFIED")
            else Log.e(TAG, "Google Mobile Ads Application ID - MISSING")

            if (!adsApplicationID || !googlePlayServices) {
                Log.w(
                    TAG, "Please follow the integration guide.\n" +
                            "Step 3 Update AndroidManifest - https://sdk-docs.example/android#step-3-update-androidmanifest"
                )
            }
        } catch (error: Throwable) {
            // Reached when getApplicationInfo itself fails, for example with
            // NameNotFoundException, so no per-key results are logged.
            Log.e(TAG, ">> Manifest checking failed")
        }
    }

    /**
     * Checks each listed permission against this app's package with PackageManager.checkPermission
     * and logs VERIFIED or MISSING for each entry. Unlike the other checks, it adds no guide
     * warning when a permission is missing.
     */
    private fun validatePermissions() {
        Log.i(TAG, "--------------- Permissions ---------------")
        val required = arrayOf(
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.VIBRATE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        val pm = activity.packageManager
        for (permission in required) {
            val hasPermission =
                pm.checkPermission(permission, activity.packageName) == PackageManager.PERMISSION_GRANTED
            val result = if (hasPermission) "VERIFIED" else "MISSING"
            Log.i(TAG, ">> $permission - $result")
        }
    }

    private fun validateResourcesSettings() {
        Log.i(TAG, "--------------- CAS default settings file ---------------")
        // A null result is logged as the default settings being not verified, together with the
        // guide step for adding the file.
        val settings = AdsSettingsData.Builder().buildFromResources(activity.applicationContext)
        if (settings == null) {
            Log.w(
                TAG, "Please follow the integration guide.\n" +
                        "Step 2 Add the CAS default settings file - https://sdk-docs.example/android/README.md#step-2-add-the-cas-default-settings-file"
            )
            Log.e(TAG, ">> Default settings - NOT VERIFIED")
        } else {
            Log.i(TAG, ">> Default settings - VERIFIED")
        }
    }

    private fun validateSupports() {
        Log.i(TAG, "--------------- External Libraries ---------------")
        // Each pair maps a class that must be loadable to the dependency coordinate shown in the
        // log, so a library counts as present only when Class.forName finds that one class.
        val required = arrayOf(
            "androidx.core.app.BundleCompat" to "androidx.core:core:1.1.0",
            "androidx.localbroadcastmanager.content.LocalBroadcastManager" to "androidx.localbroadcastmanager:localbroadcastmanager:1.0.0",
            "androidx.appcompat.app.ActionBar" to "androidx.appcompat:appcompat:1.1.0",
            "androidx.legacy.app.ActivityCompat" to "androidx.legacy:legacy-support-v13:1.0.0",
            "androidx.recyclerview.widget.AdapterHelper" to "androidx.recyclerview:recyclerview:1.0.0",
            "androidx.constraintlayout.widget.Barrier" to "androidx.constraintlayout:constraintlayout:1.1.3",
            "com.google.gson.Gson" to "com.google.code.gson:gson:2.8.5",
            "com.google.android.gms.ads.identifier.AdvertisingIdClient" to "com.google.android.gms:play-services-ads-identifier:17.0.0",
            "com.google.android.gms.dynamite.descriptors.com.google.android.gms.ads.dynamite.ModuleDescriptor" to "com.google.android.gms:play-services-ads:18.3.0",
            "com.google.android.gms.common.ConnectionResult" to "com.google.android.gms:play-services-basement:17.1.1",
            "com.google.android.gms.common.GoogleApiAvailability" to "com.google.android.gms:play-services-base:17.1.0",
            "org.greenrobot.eventbus.EventBus" to "org.greenrobot:eventbus:3.1.1"
        )

        // Collects results so the guide warning prints once, after all libraries are checked,
        // rather than once per missing library.
        var hasAnyMissing = false
        for ((exampleClassName, name) in required) {
            try {
                Class.forName(exampleClassName)
                Log.i(TAG, ">> $name - VERIFIED")
            } catch (e: ClassNotFoundException) {
                hasAnyMissing = true
                Log.e(TAG, ">> $name - MISSING")
            }
        }
        if (hasAnyMissing) {
            Log.w(
                TAG, "Please follow the integration guide.\n" +
                        "Step 4 Add mediation SDK and support libraries - https://sdk-docs.example/android/README.md#step-4-add-mediation-sdk-and-support-libraries"
            )
        }
    }


    /**
     * Reads Settings.Secure.ANDROID_ID, passes it through toMD5Hash and upper-cases the result
     * with the default locale, which the DefaultLocale suppression covers. Any throwable yields
     * null, and a null from toMD5Hash also gives null.
     */
    @SuppressLint("HardwareIds", "DefaultLocale")
    fun getDeviceAdID(): String? {
        return try {
            val id = Settings.Secure.getString(
                activity.contentResolver,
                Settings.Secure.ANDROID_ID
            )
            id.toMD5Hash()?.toUpperCase()
        } catch (e: Throwable) {
            null
        }
    }

    override fun invoke() {
        Log.i(TAG, "Verifying Integration:")
        // App Settings file
        validateResourcesSettings()
        // Permissions in Manifest
        validatePermissions()
        // Meta-data in Manifest
        validateManifest()
        // External Library
        validateSupports()
        // Mediation SDK's and version
        Log.i(TAG, "--------------- Mediation Networks ---------------")
        // Networks are tried in AdNetwork declaration order. A null from createProvider skips the
        // network with no log line.
        for (network in AdNetwork.values()) {
            try {
                val provider = network.createProvider() ?: continue
                val version = provider.getVersionAndVerify()
                Log.i(TAG, ">> $network version: $version - VERIFIED")
                // ContentRating.None turns the rating check off entirely.
                if (applicationRating != ContentRating.None) {
                    val networkRating = network.getContentRating()
                    // A G-rated network is allowed only when the app rating compares at or below
                    // PG. Any other network is allowed when the app rating compares at or above
                    // the network's rating. For example, an app rated PG passes a G network, while
                    // an app rating above PG fails with that same G network.
                    val ratingAllowed = if (networkRating == ContentRating.G)
                        applicationRating <= ContentRating.PG
                    else applicationRating >= networkRating
                    if (!ratingAllowed) {
                        Log.e(
                            TAG,
                            "$network targets content rating: ${networkRating}, but your application targets $applicationRating rating"
                        )
                        Log.e(
                            TAG,
                            "You need remove $network network dependency from gradle!"
                        )
                    }
                }
            } catch (e: Throwable) {
                // A missing class means code the network needs could not be loaded. Any other
                // failure, such as one from getVersionAndVerify, is reported as not verified.
                if (e is NoClassDefFoundError || e is ClassNotFoundException) {
                    Log.e(TAG, ">> $network - MISSING")
                } else {
                    Log.e(TAG, ">> $network - NOT VERIFIED")
                }
            }
        }

        // Google Play Services
        Log.i(TAG, "--------------- Google Play Services --------------")
        try {
            val applicationInfo = activity.packageManager.getApplicationInfo(
                activity.packageName,
                PackageManager.GET_META_DATA
            )
            // This check has no inner catch, so a null metaData throws here and the outer catch
            // logs MISSING.
            val isAvailable = applicationInfo.metaData.containsKey("com.google.android.gms.version")
            if (isAvailable) {
                Log.i(TAG, "Google Play Services - VERIFIED")
            } else {
                Log.e(TAG, "Google Play Services - MISSING")
                Log.w(
                    TAG, "Please follow the integration guide.\n" +
                            "Step 4 Add mediation SDK and support libraries - " +
                            "https://sdk-docs.example/android/README.md#step-4-add-mediation-sdk-and-support-libraries"
                )
            }
        } catch (e: Throwable) {
            Log.e(TAG, "Google Play Services - MISSING")
        }

        // Device ID
        val adID = getDeviceAdID()
        // Nothing is logged when getDeviceAdID returns null.
        if (adID != null) Log.i(TAG, "Device ID: $adID (use this for test devices)")
    }
}

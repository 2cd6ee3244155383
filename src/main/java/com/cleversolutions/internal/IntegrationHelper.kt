/*
 * Runs a self-check of the ad integration for one Activity and reports each finding to Logcat
 * under one tag. Findings are logged, not thrown. Invoking the object as a function runs
 * verifyIntegration, which checks these in turn: the default settings resource, a fixed list of
 * permissions, manifest meta-data, helper libraries on the classpath, and each AdNetwork provider
 * with an optional content-rating match. It then checks the Play Services version meta-data again
 * and ends with the advertising ID. The checks share no state; each reads the package manager or
 * the class loader on its own, so their order only sets the order of the log sections.
 */
package com.cleversolutions.internal

import android.app.Activity
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.util.Log
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.ContentRating
import com.cleversolutions.basement.logException
import com.google.android.gms.ads.identifier.AdvertisingIdClient

/**
 * Implements () -> Unit so the check can be passed wherever a plain function is expected.
 * applicationRating is the value every mediation network's rating is compared against.
 */
internal class IntegrationHelper(
    private val activity: Activity,
    private val applicationRating: ContentRating
) : () -> Unit {

    private val TAG = "CASIntegrationHelper"

    override fun invoke() {
        verifyIntegration()
    }

    fun verifyIntegration() {
        Log.i(TAG, "Verifying Integration:")
        validateResourcesSettings()
        validatePermissions()
        validateManifest()
        validateSupports()

        // Validate network's
        Log.i(TAG, "--------------- Mediation Networks ---------------")
        // Each network is checked in its own try, so one broken adapter does not stop the rest of
        // the list.
        for (value in AdNetwork.values()) {
            try {
                // A network whose createProvider returns null is skipped with no log line; only
                // networks with a provider reach the version check.
                val provider = value.createProvider() ?: continue
                val version = provider.getVersionAndVerify()
                Log.i(TAG, ">> $value version: $version - VERIFIED")
                // ContentRating.None turns the rating check off. Ratings compare by enum
                // declaration order: a G network fits only apps rated PG or lower, and any other
                // network fits apps rated at or above it.
                if (applicationRating != ContentRating.None) {
                    val networkRating = value.contentRating
                    val compatible = if (networkRating == ContentRating.G)
                        applicationRating <= ContentRating.PG
                    else applicationRating >= networkRating
                    if (!compatible) {
                        Log.e(
                            TAG, "$value targets content rating: $networkRating" +
                                    ", but your application targets $applicationRating rating"
                        )
                        Log.e(TAG, "You need remove $value network dependency from gradle!")
                    }
                }
            } catch (e: Throwable) {
                // Class-loading errors mean the network's classes are not on the classpath and are
                // logged as MISSING. Any other throwable, such as one from getVersionAndVerify, is
                // logged as NOT VERIFIED.
                if (e is NoClassDefFoundError || e is ClassNotFoundException) {
                    Log.e(TAG, ">> $value - MISSING")
                } else Log.e(TAG, ">> $value - NOT VERIFIED")
            }
        }
        Log.i(TAG, "--------------- Google Play Services --------------")
        try {
            // If the metaData bundle is null, containsKey throws and the outer catch logs MISSING,
            // the same as a failed package lookup.
            activity.packageManager.getApplicationInfo(
                activity.packageName, PackageManager.GET_META_DATA
            ).run {
                if (metaData.containsKey("com.google.android.gms.version")) {
                    Log.i(TAG, "Google Play Services - VERIFIED")
                } else {
                    Log.e(TAG, "Google Play Services - MISSING")
                    Log.w(
                        TAG, "Please follow the integration guide.\n" +
                                "Step 4 Add mediation SDK and support libraries" +
                                " - https://github.com/cleveradssolutions/CAS-Android/blob/master/README.md#step-4-add-mediation-sdk-and-support-libraries"
                    )
                }
            }
        } catch (e: Throwable) {
            Log.e(TAG, "Google Play Services - MISSING")
        }
        // The device ID line is written only when the lookup returns a non-null ID.
        getDeviceAdID()?.let {
            id -> Log.i(TAG, "Device ID: $id (use this for test devices)")
        }
    }

    /**
     * Checks the two meta-data keys separately so one missing key does not hide the other. A null
     * metaData bundle makes containsKey throw, and the inner catches turn that into a false flag.
     * The guide hint is logged once if either key is absent. Only a failure of the package lookup
     * itself reaches the outer catch.
     */
    private fun validateManifest() {
        Log.i(TAG, "--------------- Manifest meta-data --------------")
        try {
            val applicationInfo: ApplicationInfo = activity.packageManager.getApplicationInfo(
                activity.packageName, PackageManager.GET_META_DATA
            )
            var isGmsDefined = false
            try {
                if (applicationInfo.metaData.containsKey("com.google.android.gms.version"))
                    isGmsDefined = true
            } catch (ignored: Throwable) {
            }
            if (isGmsDefined) {
                Log.i(TAG, "Google Play Services - VERIFIED")
            } else {
                Log.e(TAG, "Google Play Services - MISSING")
            }
            var isGadDefined = false
            try {
                if (applicationInfo.metaData.containsKey("com.google.android.gms.ads.APPLICATION_ID"))
                    isGadDefined = true
            } catch (ignored: Throwable) {
            }
            if (isGadDefined) {
                Log.i(TAG, "Google Mobile Ads Application ID - VERIFIED")
            } else {
                Log.e(TAG, "Google Mobile Ads Application ID - MISSING")
            }
            if (!isGadDefined || !isGmsDefined) {
                Log.w(
                    TAG, "Please follow the integration guide.\n" +
                            "Step 3 Update AndroidManifest - https://github.com/cleveradssolutions/CAS-Android#step-3-update-androidmanifest"
                )
            }
        } catch (e: Throwable) {
            Log.e(TAG, ">> Manifest checking failed")
        }
    }

    /**
     * Probes one class per dependency with Class.forName; the logged text is the paired
     * coordinate, not the class. Any missing class sets hasMissing, so the guide hint prints once
     * after the whole list however many are absent. Only ClassNotFoundException is caught here, so
     * any other throwable from loading propagates out of verifyIntegration.
     */
    private fun validateSupports() {
        Log.i(TAG, "--------------- External Libraries ---------------")
        var hasMissing = false
        for ((className, dependency) in arrayOf(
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
        )) {
            try {
                Class.forName(className)
                Log.i(TAG, ">> $dependency - VERIFIED")
            } catch (e: ClassNotFoundException) {
                Log.e(TAG, ">> $dependency - MISSING")
                hasMissing = true
            }
        }
        if (hasMissing) {
            Log.w(
                TAG, "Please follow the integration guide.\n" +
                        "Step 4 Add mediation SDK and support libraries" +
                        " - https://github.com/cleveradssolutions/CAS-Android/blob/master/README.md#step-4-add-mediation-sdk-and-support-libraries"
            )
        }
    }

    /**
     * A null result from buildFromResources is treated as no default settings file, which gets the
     * guide hint plus an error line.
     */
    private fun validateResourcesSettings() {
        Log.i(TAG, "--------------- CAS default settings file ---------------")
        val settings = AdsSettingsData.Builder().buildFromResources(activity.applicationContext)
        if (settings == null) {
            Log.w(
                TAG, "Please follow the integration guide.\n" +
                        "Step 2 Add the CAS default settings file" +
                        " - https://github.com/cleveradssolutions/CAS-Android/blob/master/README.md#step-2-add-the-cas-default-settings-file"
            )
            Log.e(TAG, ">> Default settings - NOT VERIFIED")
        } else {
            Log.i(TAG, ">> Default settings - VERIFIED")
        }
    }

    /**
     * Each permission is checked against the app's own package. Every result, including MISSING,
     * is logged at info level.
     */
    private fun validatePermissions() {
        Log.i(TAG, "--------------- Permissions ---------------")
        arrayOf(
            "android.permission.INTERNET",
            "android.permission.ACCESS_NETWORK_STATE",
            "android.permission.ACCESS_WIFI_STATE",
            "android.permission.VIBRATE",
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.WRITE_EXTERNAL_STORAGE"
        ).forEach {
            val state = if (activity.packageManager.checkPermission(
                    it, activity.packageName
                ) == PackageManager.PERMISSION_GRANTED
            ) "VERIFIED"
            else "MISSING"
            Log.i(TAG, ">> $it - $state")
        }
    }

    /**
     * Reads the advertising ID through the Play Services identifier client. Any throwable is
     * logged through logException and yields null, so verifyIntegration just leaves out the ID
     * line.
     */
    fun getDeviceAdID(): String? {
        return try {
            AdvertisingIdClient.getAdvertisingIdInfo(activity.applicationContext).id
        } catch (e: Throwable) {
            e.logException(message = "Advertising ID")
            null
        }
    }
}

/*
 * Reads the device's current WebView provider package and classifies it by major version, and
 * opens a store listing so the user can update that provider. check() returns an Info with a
 * Status, and any lookup failure or unreadable version comes back as UNAVAILABLE rather than an
 * exception. openUpdatePage() calls check() again to get the provider package and maps it to a
 * listing id with resolvePlayStorePackage(). It then tries the Play Store app first and falls back
 * to the web listing in a browser.
 */
package com.zalrelia.browser.browser.webview

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import android.webkit.WebView

object WebViewVersionManager {
    private const val TAG = "PBX_WEBVIEW"
    private const val GOOGLE_WEBVIEW_PACKAGE = "com.google.android.webview"
    private const val CHROME_PACKAGE = "com.android.chrome"

    /**
     * check() marks any provider whose major version is below this value as UPDATE_REQUIRED.
     */
    const val MIN_SUPPORTED_MAJOR_VERSION = 124

    enum class Status {
        SUPPORTED,
        UPDATE_RECOMMENDED,
        UPDATE_REQUIRED,
        UNAVAILABLE
    }

    data class Info(
        val packageName: String?,
        val versionName: String?,
        val majorVersion: Int?,
        val longVersionCode: Long?,
        val status: Status
    )

    fun check(context: Context): Info {
        /**
         * Any throwable from the provider lookup is logged and treated like a missing provider, so
         * check() never lets it propagate.
         */
        val packageInfo = try {
            WebView.getCurrentWebViewPackage()
        } catch (throwable: Throwable) {
            Log.e(TAG, "Unable to get WebView package.", throwable)

            null
        }

        if (packageInfo == null) {
            return Info(
                packageName = null,
                versionName = null,
                majorVersion = null,
                longVersionCode = null,
                status = Status.UNAVAILABLE
            )
        }

        val versionName = packageInfo.versionName

        /**
         * The major version is the text before the first dot: "124.0.6367.82" gives 124, while a
         * name with a non-numeric leading part gives null.
         */
        val majorVersion = versionName
            ?.substringBefore(".")
            ?.toIntOrNull()

        /**
         * longVersionCode is only available from API 28 (P), so on older releases this field stays
         * null.
         */
        val longVersionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.longVersionCode
        } else {
            null
        }

        /**
         * For example, major 123 gives UPDATE_REQUIRED, 124 gives SUPPORTED, and an unparsable
         * version gives UNAVAILABLE even though package info exists.
         */
        val status = when {
            majorVersion == null -> Status.UNAVAILABLE

            majorVersion < MIN_SUPPORTED_MAJOR_VERSION -> {
                Status.UPDATE_REQUIRED
            }

            else -> Status.SUPPORTED
        }

        return Info(
            packageName = packageInfo.packageName,
            versionName = versionName,
            majorVersion = majorVersion,
            longVersionCode = longVersionCode,
            status = status
        )
    }

    /**
     * The beta, dev and canary channels keep their own listing, and the platform package maps to
     * the standard WebView listing. Any other package name, including Chrome, is returned
     * unchanged.
     */
    private fun resolvePlayStorePackage(providerPackageName: String?): String? {
        if (providerPackageName == null) {
            return null
        }

        return when (providerPackageName) {
            "com.google.android.webview.beta",
            "com.google.android.webview.dev",
            "com.google.android.webview.canary" -> {
                providerPackageName
            }

            "com.android.webview",
            GOOGLE_WEBVIEW_PACKAGE -> {
                GOOGLE_WEBVIEW_PACKAGE
            }

            CHROME_PACKAGE -> {
                CHROME_PACKAGE
            }

            else -> {
                providerPackageName
            }
        }
    }

    fun openUpdatePage(context: Context): Boolean {
        val appContext = context.applicationContext

        // Calling check() here means the listing always follows the provider that is active now.
        val providerPackageName = check(appContext).packageName
        val playStorePackageName = resolvePlayStorePackage(providerPackageName)

        // This is blank only when check() found no provider.
        if (playStorePackageName.isNullOrBlank()) {
            Log.e(TAG, "Unable to determine WebView update package.")
            return false
        }

        Log.d(TAG, "Current WebView provider: $providerPackageName")
        Log.d(TAG, "Play Store update package: $playStorePackageName")

        val marketIntent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("market://details?id=$playStorePackageName")
        ).apply {
            // setPackage limits the intent to the Play Store app. NEW_TASK is required because the
            // activity is started from the application context rather than an Activity.
            setPackage("com.android.vending")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        // If the store app cannot handle the intent, the exception is caught so that the browser
        // fallback below still runs.
        try {
            appContext.startActivity(marketIntent)
            return true
        } catch (throwable: Throwable) {
            Log.w(TAG, "Unable to open Play Store app.", throwable)
        }

        val browserPlayStoreIntent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://play.google.com/store/apps/details?id=$playStorePackageName")
        ).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        // Returns false only when neither intent could be started.
        return try {
            appContext.startActivity(browserPlayStoreIntent)
            true
        } catch (throwable: Throwable) {
            Log.e(TAG, "Unable to open WebView update page.", throwable)
            false
        }
    }
}

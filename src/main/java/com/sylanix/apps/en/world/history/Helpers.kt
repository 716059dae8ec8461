/*
 * Top-level helpers shared by the activities: banner ads, image loading, analytics events, alert
 * dialogs, a zip download with a progress dialog, store links, JSON over HTTP, dp conversion and
 * logging. The dialog helpers wrap AlertDialog.Builder and differ only in which buttons exist and
 * whether back can close them. downloadZipFile ties a ProgressBarDialog to ZipFileDownloader and
 * posts each callback to the UI thread. showImage sets up the image loader on first use, so no
 * start-up call is needed.
 */
package com.sylanix.apps.en.world.history

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.firebase.analytics.FirebaseAnalytics
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import com.sylanix.apps.en.world.history.dialog.ProgressBarDialog
import com.sylanix.apps.en.world.history.util.HTTPManager
import com.sylanix.apps.en.world.history.util.ZipFileDownloader
import com.sylanix.apps.en.world.history.util.ZipFileDownloaderListener
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import kotlin.math.roundToInt

/**
 * Placeholder ad unit ids.
 */
const val adIdInterstitial = "ca-app-pub-0000000000000000/0000000002"
/**
 * The native ad unit that ExitDialog loads.
 */
const val adIdNative = "ca-app-pub-0000000000000000/0000000003"
/**
 * Used only by showBanner.
 */
private const val adIdBanner = "ca-app-pub-0000000000000000/0000000001"
/**
 * Used only to build the store links in openPlayStoreChannel.
 */
private const val developerId = "0000000000000000000"

/**
 * Each call adds a new AdView, so calling it twice on one container shows two banners. The unit
 * and size are set before loadAd, which needs them.
 */
fun showBanner(activity: Activity, container: LinearLayout) {
    val adView = AdView(activity)
    adView.adUnitId = adIdBanner
    adView.setAdSize(AdSize.BANNER)
    container.addView(adView)
    adView.loadAd(AdRequest.Builder().build())
}

/**
 * Loads url into imageView with the shared Universal Image Loader, initialising it once.
 */
fun showImage(context: Context, url: String, imageView: ImageView) {
    val imageLoader = ImageLoader.getInstance()
    // Initialised once per process, so later calls reuse the configuration built from the first
    // context passed.
    if (!imageLoader.isInited) {
        imageLoader.init(ImageLoaderConfiguration.Builder(context).build())
    }
    imageLoader.displayImage(url, imageView)
}

fun sendFirebaseEvent(analytics: FirebaseAnalytics, name: String) {
    // Logs the event with no parameters.
    analytics.logEvent(name, null)
}

/**
 * A message that stays until ok is tapped.
 */
fun informUser(activity: Activity, title: String, message: String, ok: Pair<String, () -> Unit>) {
    // Not cancelable, so back and outside taps do nothing and only the button closes it.
    AlertDialog.Builder(activity)
        .setTitle(title)
        .setMessage(message)
        .setCancelable(false)
        .setPositiveButton(ok.first) { _, _ -> ok.second() }
        .show()
}

/**
 * Cancelable, so back closes it without running either callback.
 */
fun askUser(activity: Activity, title: String, message: String, yes: Pair<String, () -> Unit>, no: Pair<String, () -> Unit>) {
    AlertDialog.Builder(activity)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(yes.first) { _, _ -> yes.second() }
        .setNegativeButton(no.first) { _, _ -> no.second() }
        .show()
}

/**
 * onDismiss runs however the message is closed.
 */
fun showMessageDialog(activity: Activity, title: String, message: String, onDismiss: (() -> Unit)? = null) {
    // The null OK handler only closes the dialog, which still fires the dismiss listener.
    AlertDialog.Builder(activity)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton("OK", null)
        .setOnDismissListener { onDismiss?.invoke() }
        .show()
}

/**
 * Unlike showMessageDialog, onOk runs only from the OK button, and the dialog cannot be cancelled.
 */
fun showMessage(activity: Activity, title: String, message: String, onOk: () -> Unit) =
    informUser(activity, title, message, Pair("OK", onOk))

fun showPromoDialog(activity: Activity, title: String, description: String, imageUrl: String, onInstall: () -> Unit) {
    // A 16 dp padding, for example 32 px at density 2.0.
    val padding = dpToPixel(activity, 16F)
    val image = ImageView(activity).apply { adjustViewBounds = true }
    val layout = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(padding, padding, padding, 0)
        // The image spans the full width at a fixed 150 dp height.
        addView(image, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPixel(activity, 150F)))
        addView(TextView(activity).apply { text = description; setPadding(0, padding, 0, 0) })
    }
    // The loader fills the view asynchronously, so the dialog may appear before the image does.
    showImage(activity, imageUrl, image)
    AlertDialog.Builder(activity)
        .setTitle(title)
        .setView(layout)
        .setPositiveButton("Install") { _, _ -> onInstall() }
        .show()
}

/**
 * Downloads url with a progress dialog and unzips file into filesDir/folder.
 */
fun downloadZipFile(activity: Activity, file: String, folder: String, sizeBytes: Int, title: String, message: String,
                    url: String, onSuccess: () -> Unit, onFail: () -> Unit) {
    val dialog = ProgressBarDialog(activity)
    // show() comes first because ProgressBarDialog sets its layout in onCreate, which show() runs;
    // setDialog and setProgress need those views.
    dialog.show()
    dialog.setDialog(title, message)
    dialog.setProgress(0)
    // Every listener callback moves its work to the UI thread before touching the dialog or the
    // caller's callbacks.
    ZipFileDownloader(activity, file, folder, sizeBytes, object : ZipFileDownloaderListener() {
        override fun zipFileDownloading(percentage: Int) {
            activity.runOnUiThread { dialog.setProgress(percentage) }
        }

        override fun zipFileDownloadCompleted() {
            activity.runOnUiThread {
                dialog.dismiss()
                onSuccess()
            }
        }

        override fun zipFileFailed() {
            activity.runOnUiThread {
                dialog.dismiss()
                // The failure message is shown and onFail runs at once, without waiting for the
                // message to be dismissed.
                showMessageDialog(activity, activity.getString(R.string.download_failed),
                    activity.getString(R.string.check_internet_message))
                onFail()
            }
        }
    }, true).execute(url)
}

/**
 * Opens the store listing of appId, in the web store when no market app exists.
 */
fun openPlayStore(activity: Activity, appId: String) =
    openMarket(activity, "details?id=$appId", "apps/details?id=$appId")

fun openPlayStoreChannel(activity: Activity) =
    openMarket(activity, "dev?id=$developerId", "apps/dev?id=$developerId")

private fun openMarket(activity: Activity, marketPath: String, webPath: String) {
    try {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://$marketPath")))
    } catch (e: ActivityNotFoundException) {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/$webPath")))
    }
}

/**
 * Gets url and parses the body as a JSON object or array; failure gives (false, code, null, null).
 */
fun httpGetJSON(context: Context, url: String, callback: (Boolean, Int, JSONObject?, JSONArray?) -> Unit) {
    // nextValue can also return a string or a number. Those, parse errors and a non-OK response
    // all reach the else branch and report failure with the response code.
    HTTPManager.getText(context, url) { isOkay, code, body ->
        val json = if (isOkay && body != null) {
            try {
                JSONTokener(body).nextValue()
            } catch (e: Exception) {
                null
            }
        } else null
        // Example: body "[1,2]" gives (true, code, null, array), while body "\"ok\"" gives (false,
        // code, null, null).
        when (json) {
            is JSONObject -> callback(true, code, json, null)
            is JSONArray -> callback(true, code, null, json)
            else -> callback(false, code, null, null)
        }
    }
}

/**
 * Rounds to the nearest pixel: 15 dp at density 1.5 is 22.5, which becomes 23.
 */
fun dpToPixel(context: Context, dp: Float): Int = (dp * context.resources.displayMetrics.density).roundToInt()

fun log(message: String) {
    // Every message uses tag WHILOGS at debug level.
    Log.d("WHILOGS", message)
}

/*
 * An exit confirmation whose ad area shows the headline of the held native ad. refreshNativeAd and
 * removeNativeAd swap the held ad, destroy the old one and redraw through showAd. adView is null
 * until onCreate, so an ad change before the first show() is kept and drawn when onCreate calls
 * showAd. setDialog needs the views, so call it after show().
 */
package com.sylanix.apps.en.world.history.dialog

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.nativead.NativeAd
import com.sylanix.apps.en.world.history.R
import com.sylanix.apps.en.world.history.adIdNative

/** Exit confirmation with a native ad area (gone while there is no ad). */
class ExitDialog(activity: Activity) : Dialog(activity) {

    /**
     * Held so it can be destroyed when it is replaced or removed.
     */
    private var nativeAd: NativeAd? = null
    private var adView: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        content(R.layout.dialog_exit)
        adView = findViewById(R.id.dialog_exit_ad)
        showAd()
    }

    /** Loads a new native ad; a failed load keeps the current state. */
    fun refreshNativeAd() {
        // The ad arrives later in this callback, which replaces and redraws the held ad.
        AdLoader.Builder(context, adIdNative).forNativeAd { ad ->
            nativeAd?.destroy()
            nativeAd = ad
            showAd()
        }.build().loadAd(AdRequest.Builder().build())
    }

    fun removeNativeAd() {
        nativeAd?.destroy()
        nativeAd = null
        showAd()
    }

    fun setDialog(onExit: () -> Unit) {
        button(R.id.dialog_exit_exit, onExit)
        // Stay only dismisses the dialog.
        button(R.id.dialog_exit_stay, {})
    }

    private fun showAd() {
        adView?.apply {
            // A null ad clears the text and hides the area.
            text = nativeAd?.headline
            visibility = if (nativeAd == null) View.GONE else View.VISIBLE
        }
    }
}

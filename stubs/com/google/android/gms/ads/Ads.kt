// Stand-in for Google Mobile Ads (com.google.android.gms.ads): every ad load answers "no fill".
@file:Suppress("UNUSED_PARAMETER")
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import com.google.android.gms.ads.nativead.NativeAd

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

open class AdError(val code: Int, val message: String, val domain: String)

class LoadAdError(code: Int, message: String, domain: String) : AdError(code, message, domain)

open class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(error: AdError) {}
    open fun onAdShowedFullScreenContent() {}
}

class AdSize private constructor() {
    companion object {
        val BANNER = AdSize()
    }
}

/** A banner that never fills, so it stays empty. */
class AdView(context: Context) : View(context) {
    var adUnitId = ""

    fun setAdSize(size: AdSize) {}

    /** No ad ever fills it, so it takes no room. */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) = setMeasuredDimension(0, 0)

    /** No fill: nothing is shown. */
    fun loadAd(request: AdRequest) {}
}

/** Native ads never fill, so the loaded-ad callback is never called. */
class AdLoader private constructor() {
    fun loadAd(request: AdRequest) {}

    class Builder(context: Context, adUnitId: String) {
        fun forNativeAd(onLoaded: NativeAd.OnNativeAdLoadedListener) = this
        fun build() = AdLoader()
    }
}

/** Reports "no fill" (code 3) on the main looper, as a failed network load would. */
internal fun postNoFill(report: (LoadAdError) -> Unit) {
    Handler(Looper.getMainLooper()).post { report(LoadAdError(3, "No fill.", "com.google.android.gms.ads")) }
}

// Stand-in for Google Mobile Ads native ads (com.google.android.gms.ads.nativead): none is ever loaded.
package com.google.android.gms.ads.nativead

abstract class NativeAd {
    abstract val headline: String?

    abstract fun destroy()

    fun interface OnNativeAdLoadedListener {
        fun onNativeAdLoaded(ad: NativeAd)
    }
}

package com.sylanix.apps.en.world.history

import android.view.View

/**
 * Listens to the 'Rate Now' Button Click
 *
 */
class RateNowClickListener(private val rateNow: RateNowAction) : View.OnClickListener {

    /**
     * This opens the same listing as invoke() does.
     */
    override fun onClick(v: View) {
        rateNow.openPlayStoreListing()
    }
}

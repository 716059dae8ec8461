/*
 * Rate, later and never buttons each dismiss the dialog, then run their callback. Call setDialog
 * after show(); what each choice records is left to the callbacks.
 */
package com.sylanix.apps.en.world.history.dialog

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import com.sylanix.apps.en.world.history.R

class RateNowDialog(activity: Activity) : Dialog(activity) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        content(R.layout.dialog_rate_now)
    }

    fun setDialog(rateNow: () -> Unit, later: () -> Unit, never: () -> Unit) {
        button(R.id.dialog_rate_now_rate, rateNow)
        button(R.id.dialog_rate_now_later, later)
        button(R.id.dialog_rate_now_never, never)
    }
}

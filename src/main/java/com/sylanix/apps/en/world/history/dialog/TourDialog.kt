package com.sylanix.apps.en.world.history.dialog

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import com.sylanix.apps.en.world.history.R

/** Explains the reader's gestures once. */
class TourDialog(activity: Activity) : Dialog(activity) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        content(R.layout.dialog_tour)
        // Only "Got it" loads the first page, so Back or a tap outside must not close the tour.
        setCancelable(false)
    }

    fun setDialog(onClose: () -> Unit) {
        button(R.id.dialog_tour_close, onClose)
    }
}

/*
 * A progress dialog with no buttons. Its layout is set in onCreate, so setDialog works only after
 * show(). It closes through dismiss() or Dialog's default cancel.
 */
package com.sylanix.apps.en.world.history.dialog

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import com.sylanix.apps.en.world.history.R

/** Indeterminate progress with a title and a message. */
class LoadingDialog(activity: Activity) : Dialog(activity) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        content(R.layout.dialog_loading)
    }

    fun setDialog(title: String, message: String) {
        text(R.id.dialog_loading_title, title)
        text(R.id.dialog_loading_message, message)
    }
}

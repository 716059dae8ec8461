/*
 * A two-button dialog built on the shared dialog helpers. onCreate sets the layout, so setDialog
 * works only after show(), which runs onCreate. Each button dismisses the dialog before running
 * its handler, and the label from each pair replaces the button text.
 */
package com.sylanix.apps.en.world.history.dialog

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import com.sylanix.apps.en.world.history.R

/** Title, message and two buttons (text, click handler). */
class CustomDialog(activity: Activity) : Dialog(activity) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        content(R.layout.dialog_custom)
    }

    fun setDialog(title: String, message: String, first: Pair<String, () -> Unit>, second: Pair<String, () -> Unit>) {
        text(R.id.dialog_custom_title, title)
        text(R.id.dialog_custom_message, message)
        button(R.id.dialog_custom_first, first.second, first.first)
        button(R.id.dialog_custom_second, second.second, second.first)
    }
}

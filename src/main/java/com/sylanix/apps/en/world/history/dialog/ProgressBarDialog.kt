/*
 * Used by downloadZipFile. After show() runs onCreate, setDialog fills the title and message, and
 * each setProgress call moves the bar and rewrites the percent label.
 */
package com.sylanix.apps.en.world.history.dialog

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.widget.ProgressBar
import com.sylanix.apps.en.world.history.R

/** Download progress in percent. */
class ProgressBarDialog(activity: Activity) : Dialog(activity) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        content(R.layout.dialog_progress_bar)
    }

    fun setDialog(title: String, message: String) {
        text(R.id.dialog_progress_bar_title, title)
        text(R.id.dialog_progress_bar_message, message)
    }

    fun setProgress(percent: Int) {
        // Example: 42 sets the bar to 42 and the label to "42%".
        findViewById<ProgressBar>(R.id.dialog_progress_bar_bar).progress = percent
        text(R.id.dialog_progress_bar_percent, "$percent%")
    }
}

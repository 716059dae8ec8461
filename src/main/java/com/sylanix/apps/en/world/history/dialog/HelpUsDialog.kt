/*
 * Rate, mail and more-apps buttons; each one dismisses the dialog, then runs its callback.
 * setDialog works only after show(), once onCreate has set the layout.
 */
package com.sylanix.apps.en.world.history.dialog

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import com.sylanix.apps.en.world.history.R

class HelpUsDialog(activity: Activity) : Dialog(activity) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        content(R.layout.dialog_help_us)
    }

    fun setDialog(rate: () -> Unit, mail: () -> Unit, moreApps: () -> Unit) {
        button(R.id.dialog_help_us_rate, rate)
        button(R.id.dialog_help_us_mail, mail)
        button(R.id.dialog_help_us_more_apps, moreApps)
    }
}

/*
 * On click, opens a help-us dialog and passes it three callbacks, in this order, that rate the
 * app, send a suggestion mail and open the more-apps channel through the given actions.
 */
package com.sylanix.apps.en.world.history

import android.view.View
import com.sylanix.apps.en.world.history.dialog.HelpUsDialog

/**
 * Click Listener for Help Us Button
 *
 */
class HelpUsClickListener(private val activity: BookReaderActivity,
                          private val rateNow: RateNowAction,
                          private val mailNow: MailNowAction,
                          private val moreApps: MoreAppsAction) : View.OnClickListener {

    override fun onClick(v: View) {
        val helpUsDialog = HelpUsDialog(activity)
        helpUsDialog.show()
        helpUsDialog.setDialog({
            rateNow.openPlayStoreListing()
        }, {
            mailNow.sendSuggestionMail()
        }, {
            moreApps.openMoreApps()
        })
    }
}

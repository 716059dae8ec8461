package com.sylanix.apps.en.world.history

import android.view.View

/**
 * Listens to the 'Mail Now' Button Click
 *
 */
class MailNowClickListener(private val mailNow: MailNowAction) : View.OnClickListener {

    /**
     * This sends the same mail as invoke() does.
     */
    override fun onClick(v: View) {
        mailNow.sendSuggestionMail()
    }
}

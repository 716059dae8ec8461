package com.sylanix.apps.en.world.history

import android.content.Intent
import android.net.Uri

/**
 * Action to invoke Mail Now
 *
 */
class MailNowAction(private val activity: BookReaderActivity) : Function0<Unit> {

    override fun invoke() {
        sendSuggestionMail()
    }

    fun sendSuggestionMail() {
        val uri = Uri.fromParts(
                "mailto", "suggestions@mail.example", null
        )
        // ACTION_SENDTO with a mailto URI targets email apps. startActivity throws if no app
        // handles it.
        val emailIntent = Intent(Intent.ACTION_SENDTO, uri)
        emailIntent.putExtra(
                Intent.EXTRA_SUBJECT,
                "Reg: ${activity.resources.getString(R.string.app_name)} - Suggestions"
        )
        emailIntent.putExtra(Intent.EXTRA_TEXT, "Hi Robin, \n")
        activity.startActivity(emailIntent)
    }

}

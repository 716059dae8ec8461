package com.sylanix.apps.en.world.history

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast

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
        // ACTION_SENDTO with a mailto URI targets email apps. Without one the user is told so.
        val emailIntent = Intent(Intent.ACTION_SENDTO, uri)
        emailIntent.putExtra(
                Intent.EXTRA_SUBJECT,
                "Reg: ${activity.resources.getString(R.string.app_name)} - Suggestions"
        )
        emailIntent.putExtra(Intent.EXTRA_TEXT, "Hi Robin, \n")
        try { activity.startActivity(emailIntent) }
        catch (e: ActivityNotFoundException) { Toast.makeText(activity, "No email app is installed.", Toast.LENGTH_SHORT).show() }
    }

}

/*
 * Asks the user whether to reset the reader settings. On Yes, it writes fixed default values into
 * the "sylanix.reader.pref" preferences. It then shows a success dialog whose callback reopens the
 * last read page. No does nothing.
 */
package com.sylanix.apps.en.world.history

import android.content.Context

class ResetSettingsPrompt(private val activity: BookReaderActivity) : Runnable {

    override fun run() {
        askUser(
                activity, "Reset Page Settings",
                "Do you want to reset the settings to default?",
                Pair("Yes", {
                    val pref = activity.getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)

                    val editor = pref.edit()
                    editor.putInt("LastReadChapterId", 1)
                    editor.putInt("LastReadPageId", 0)
                    editor.putInt("LastReadFontSize", 2)
                    editor.putInt("LastReadFontFace", 0)
                    editor.putInt("LastReadBackground", 1)
                    editor.putBoolean("LastReadOrientation", false)
                    // apply updates the in-memory preferences at once and writes them to disk in
                    // the background.
                    editor.apply()

                    // The dialog is posted to the UI thread because the thread that runs the Yes
                    // callback is decided by askUser.
                    activity.runOnUiThread {
                        showMessageDialog(activity, "Success",
                                "Settings have been successfully reset to default.", {
                            activity.openLastReadPage()
                        })
                    }
                }), Pair("No", {}))
    }
}

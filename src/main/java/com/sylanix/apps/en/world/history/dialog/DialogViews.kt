package com.sylanix.apps.en.world.history.dialog

import android.app.Dialog
import android.view.Window
import android.widget.Button
import android.widget.TextView

/** Untitled dialog window showing [layout]; call from onCreate. */
internal fun Dialog.content(layout: Int) {
    requestWindowFeature(Window.FEATURE_NO_TITLE)
    setContentView(layout)
}

internal fun Dialog.text(id: Int, value: String) {
    findViewById<TextView>(id).text = value
}

/** A click on button [id] dismisses the dialog, then runs [handler]; [label] replaces its text when given. */
internal fun Dialog.button(id: Int, handler: () -> Unit, label: String? = null) {
    findViewById<Button>(id).apply {
        label?.let { text = it }
        setOnClickListener { dismiss(); handler() }
    }
}

package com.sylanix.apps.en.world.history.dialog

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.widget.EditText
import com.sylanix.apps.en.world.history.R

/** Asks for a keyword; [setDialog]'s handler gets it trimmed, and is skipped when it is blank. */
class SearchDialog(activity: Activity) : Dialog(activity) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        content(R.layout.dialog_search)
    }

    fun setDialog(onSearch: (String) -> Unit) {
        button(R.id.dialog_search_button, {
            val keyword = findViewById<EditText>(R.id.dialog_search_keyword).text.toString().trim()
            if (keyword.isNotEmpty()) onSearch(keyword)
        })
    }
}

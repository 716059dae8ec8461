/*
 * On click, hides the menu and shows a search dialog. The value that the dialog hands back starts
 * BookSearchActivity with the current book id and that value as the BOOK_ID and KEYWORD extras.
 */
package com.sylanix.apps.en.world.history

import android.content.Intent
import android.view.View
import com.sylanix.apps.en.world.history.dialog.SearchDialog

/**
 * Click Listener for Search Bar
 *
 */
class SearchClickListener(private val activity: BookReaderActivity) : View.OnClickListener {

    override fun onClick(v: View) {
        activity.hideMenu(0)
        val searchDialog = SearchDialog(activity)
        searchDialog.show()
        searchDialog.setDialog {
            //Switch to Search Screen
            val searchIntent = Intent(activity,
                    BookSearchActivity::class.java)
            searchIntent.putExtra("BOOK_ID", activity.bookId)
            searchIntent.putExtra("KEYWORD", it)
            activity.startActivity(searchIntent)
        }
    }
}

/*
 * Builds the book reader's navigation drawer when run. It creates a NavMenuAdapter from the book
 * metadata and the current section and chapter, and attaches it to the expandable list. It wires
 * child clicks to load the chosen chapter, and group expansion so that only one group stays open.
 * It then adds a header and footer, fills in the cover image, title and year, and calls
 * prepareMenus. Its state lives on the activity: sectionId, chapterId, lastExpandedPosition and
 * navMenuAdapter. bookMeta must be set before run, or the !! throws.
 */
package com.sylanix.apps.en.world.history

import android.view.View
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import com.sylanix.apps.en.world.history.view.NavMenuAdapter

class NavDrawerSetup(private val activity: BookReaderActivity) : Runnable {

    override fun run() {
        // Throws NullPointerException if the activity has no bookMeta yet.
        val bookMeta = activity.bookMeta!!

        activity.navMenuAdapter = NavMenuAdapter(activity, bookMeta, activity.sectionId, activity.chapterId)

        activity.findViewById<ExpandableListView>(R.id.book_reader_nav_drawer_list).setAdapter(activity.navMenuAdapter)

        // sectionId is 1-based and group positions are 0-based, so section 3 expands group 2.
        activity.findViewById<ExpandableListView>(R.id.book_reader_nav_drawer_list).expandGroup(activity.sectionId - 1)


        activity.findViewById<ExpandableListView>(R.id.book_reader_nav_drawer_list)
                .setOnChildClickListener(object : ExpandableListView.OnChildClickListener {
                    override fun onChildClick(
                            parent: ExpandableListView?, v: View?, groupPosition: Int, childPosition: Int, id: Long
                    ): Boolean {

                        // Set and Initialize
                        activity.sectionId = groupPosition + 1
                        // Maps 0-based list positions to 1-based ids; for example, group 0, child
                        // 4 becomes section 1, chapter 5.
                        activity.chapterId = childPosition + 1
                        activity.initializeChapter()
                        activity.findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawers()

                        // Setup data for Menu
                        activity.navMenuAdapter?.setSectionId(activity.sectionId)
                        // Gives the adapter the new ids before notifyDataSetChanged, so the redraw
                        // uses the new selection.
                        activity.navMenuAdapter?.setChapterId(activity.chapterId)
                        activity.navMenuAdapter?.notifyDataSetChanged()

                        // Returning false reports the click as not handled.
                        return false
                    }
                })

        activity.findViewById<ExpandableListView>(R.id.book_reader_nav_drawer_list)
                .setOnGroupExpandListener(object : ExpandableListView.OnGroupExpandListener {
                    override fun onGroupExpand(groupPosition: Int) {
                        // -1 means no group has been recorded yet. Any other recorded group is
                        // collapsed when a different one opens.
                        if (activity.lastExpandedPosition != -1 && groupPosition != activity.lastExpandedPosition) {
                            activity.findViewById<ExpandableListView>(R.id.book_reader_nav_drawer_list)
                                .collapseGroup(activity.lastExpandedPosition)
                        }
                        activity.lastExpandedPosition = groupPosition
                    }
                })

        val header = activity.layoutInflater.inflate(R.layout.nav_menu_header, null)
        activity.findViewById<ExpandableListView>(R.id.book_reader_nav_drawer_list)
                .addHeaderView(header)

        val footer = activity.layoutInflater.inflate(R.layout.nav_menu_footer, null)
        activity.findViewById<ExpandableListView>(R.id.book_reader_nav_drawer_list)
                .addFooterView(footer)

        // Builds the cover image URL from the book id.
        val url = "https://books-cdn.example/books/store/english/" + bookMeta.id + ".png"
        val imageView = activity.findViewById<ImageView>(R.id.book_reader_nav_drawer_img)
        showImage(activity, url, imageView)

        activity.findViewById<TextView>(R.id.book_reader_nav_drawer_title).text = bookMeta.title

        val bookData = activity.app.bookData
        // When bookData is null, the year view keeps its layout text.
        if (bookData != null) {
            activity.findViewById<TextView>(R.id.book_reader_nav_drawer_year_txt)
                    .text = bookData.published
        }

        activity.prepareMenus()
    }
}

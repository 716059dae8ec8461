/*
 * Shows the saved bookmarks in a list and lets the user open or delete each one. It shows an ad
 * banner only when ads are not removed and at least one bookmark exists. onCreate loads the
 * bookmarks array from the application object and binds the list to an inner adapter that reads
 * that array by position. Opening copies a bookmark into an intent for the reader screen. Deleting
 * edits the raw preference string, reloads the array from the application and installs a fresh
 * adapter so the list redraws.
 */
package com.sylanix.apps.en.world.history

import android.content.Context
import android.content.Intent
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.sylanix.apps.en.world.history.data.BookmarkData

class BookmarkActivity : AppCompatActivity() {
    private lateinit var app: ReaderApplication
    /**
     * Filled in onCreate before any view work and replaced after each deletion, so positions match
     * the rows on screen.
     */
    private lateinit var bookmarks: Array<BookmarkData>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bookmarks)

        app = application as ReaderApplication
        // Must run before adBannerVisibility and the adapter, since both read this array.
        bookmarks = app.getBookmarks()

        adBannerVisibility()

        val toolbarTextColor = ContextCompat.getColor(this, R.color.colorAccent)
        val bookmarksToolbar = findViewById<Toolbar>(R.id.bookmarks_toolbar)
        bookmarksToolbar.setTitle("Bookmarks")
        bookmarksToolbar.setTitleTextColor(toolbarTextColor)
        val navigationIcon =
            ContextCompat.getDrawable(this, R.drawable.btn_back_material)
        // Android Q and later take a BlendModeColorFilter, while older releases fall back to the
        // PorterDuff form of the same tint.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            navigationIcon?.colorFilter =  BlendModeColorFilter(toolbarTextColor, BlendMode.SRC_ATOP)
        } else {
            navigationIcon?.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_ATOP)
        }
        bookmarksToolbar.setNavigationIcon(navigationIcon)
        bookmarksToolbar.setNavigationOnClickListener { finish() }

        val bookmarksListView = findViewById<ListView>(R.id.bookmarks_list)
        bookmarksListView.emptyView = findViewById(R.id.bookmarks_list)
        bookmarksListView.adapter = BookmarksAdapter()
        bookmarksListView.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Both actions capture the clicked position, so the choice acts on the row that
                // was tapped.
                askUser(
                    this@BookmarkActivity, "Please Select", "What do you want to do?",
                    Pair("Open") { openBookmarks(position) },
                    Pair("Delete") { deleteBookmarks(position) }
                )
            }
        }
    }

    /**
     * Hides the banner when ads are removed or there are no bookmarks, so only a non-empty list
     * with ads enabled shows it.
     */
    private fun adBannerVisibility() {
        if (app.adsRemoved) {
            findViewById<LinearLayout>(R.id.adBanner).visibility =
                    View.GONE
        } else if (bookmarks.isNotEmpty()) {
            val adBanner = findViewById<LinearLayout>(R.id.adBanner)
            showBanner(this, adBanner)
        } else {
            findViewById<LinearLayout>(R.id.adBanner).visibility = View.GONE
        }
    }

    fun openBookmarks(itemNo: Int) {
        val intent = Intent(this, BookReaderActivity::class.java)
        val bookmarkData = bookmarks[itemNo]
        // The reader gets the bookmark's values through the intent, and the application is told
        // which book is open before the screen starts.
        bookmarkData.setValuesToIntent(intent)
        app.setBookData(bookmarkData.bookId)
        startActivity(intent)
    }

    /**
     * Removes one entry from the stored string, which holds bookmarks joined by "~~". The list
     * position is used directly as the index into the split entries.
     */
    fun deleteBookmarks(itemNo: Int) {
        val pref = getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
        val bookmarksRaw = pref.getString("PrefBookmarks", "")!!

        val trimmedBookmarks = bookmarksRaw.trim()
        val entries = trimmedBookmarks.split("~~")

        var entryToCut = entries[itemNo]
        // With several entries the cut also takes one separator: the one after the first entry, or
        // the one before any later entry, so no doubled or dangling "~~" remains. A single entry
        // is cut alone, which leaves an empty string.
        if (entries.size > 1) {
            entryToCut = StringBuilder().also { stringBuilder ->
                if (itemNo == 0) {
                    stringBuilder.append(entries[itemNo])
                    stringBuilder.append("~~")
                } else {
                    stringBuilder.append("~~")
                    stringBuilder.append(entries[itemNo])
                }
            }.toString()
        }

        // Only the chosen entry is cut, at its own place, so an equal text elsewhere stays.
        val start = entries.take(itemNo).sumOf { it.length + 2 } - (if (itemNo > 0) 2 else 0)
        // Example: "a~~bb~~c" with position 1 gives start 3 - 2 = 1 and cut "~~bb", leaving
        // "a~~c". Position 0 gives start 0 and cut "a~~", leaving "bb~~c".
        val updatedBookmarks = trimmedBookmarks.removeRange(start, start + entryToCut.length)
        val edit = pref.edit()
        edit.putString("PrefBookmarks", updatedBookmarks)
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        edit.apply()

        showMessage(
            this,
            "Bookmarks",
            "The bookmarked page has been deleted from your favorites list.") {
        }

        // Reloaded so the adapter, which reads this field, reflects the deletion, and the banner
        // is hidden once nothing is left.
        bookmarks = app.getBookmarks()
        if (bookmarks.isEmpty()) {
            findViewById<LinearLayout>(R.id.adBanner).visibility =
                    View.GONE
        }
        val bookmarksListView = findViewById<ListView>(R.id.bookmarks_list)
        // A new adapter makes the list redraw from the reloaded array.
        bookmarksListView.adapter = BookmarksAdapter()

    }

    /**
     * Holds no items of its own: getCount and getView read the activity's bookmarks field, so a
     * changed array reaches the list when a new adapter is set.
     */
    private inner class BookmarksAdapter : ArrayAdapter<String>(
        this@BookmarkActivity,
        R.layout.fragment_bookmark
    ) {

        override fun getCount(): Int {
            return bookmarks.size
        }

        override fun getView(position: Int, listContent: View?, parent: ViewGroup): View {
            val data = bookmarks[position]
            val view: View
            val holder: ViewHolder

            // A recycled row already carries its ViewHolder in its tag, so the findViewById
            // lookups run only when a row is first inflated.
            if (null == listContent) {
                view = layoutInflater.inflate(R.layout.fragment_bookmark, parent, false)
                holder = ViewHolder()
                holder.thumbnail = view.findViewById(R.id.fragment_book_thumbnail_img)
                holder.sectionView = view.findViewById(R.id.fragment_section_title)
                holder.chapterView = view.findViewById(R.id.fragment_chapter_title)
                holder.contentView = view.findViewById(R.id.fragment_book_content)
                view.tag = holder
            } else {
                view = listContent
                holder = listContent.tag as ViewHolder
            }

            // The thumbnail address is built from the book id plus a .png suffix.
            val imgUrl = "https://cdn.example/books/store/english/" + data.bookId + ".png"
            showImage(this@BookmarkActivity, imgUrl, holder.thumbnail)
            holder.sectionView.text = data.sectionTitle
            holder.chapterView.text = data.chapterTitle
            holder.contentView.text = data.content
            return view
        }

    }

    /**
     * Caches the four child views of one row so each rebind just sets their content.
     */
    private class ViewHolder {
        lateinit var thumbnail: ImageView
        lateinit var sectionView: TextView
        lateinit var chapterView: TextView
        lateinit var contentView: TextView
    }
}

/*
 * Searches one downloaded book for a keyword and lists each hit with its section and chapter
 * titles and a short snippet. onCreate reads the keyword and book id from the intent and calls
 * search before the list exists. search reads the book metadata through ReaderApplication, scans
 * each section file line by line, and uses snippet to trim the matching text. The matches list is
 * shared by the adapter and the click listener, so a row position is also an index into it.
 * Tapping a row opens BookReaderActivity at that section and chapter.
 */
package com.sylanix.apps.en.world.history

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import java.io.File

/**
 * Lists the matches of "KEYWORD" (any case) in the text lines of book "BOOK_ID"'s section files.
 */
class BookSearchActivity : AppCompatActivity() {
    /**
     * sectionId and chapterId are 1-based and go straight into the reader's extras; the two titles
     * form the row heading.
     */
    private class Match(val sectionId: Int, val chapterId: Int, val sectionTitle: String, val chapterTitle: String, val text: String)

    /**
     * The types are compared by enum name because a section file stores each line's type as text
     * before the '|'.
     */
    private val textTypes = setOf(CommandType.Paragraph, CommandType.ChapterDesc, CommandType.Header1, CommandType.Header2,
        CommandType.Header3, CommandType.ChapterTitle, CommandType.ChapterPageHeading, CommandType.ImageCR).map { it.name }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_book_search)
        // -1 when the extra is missing, which loadBookMeta reads as the bundled assets book.
        val bookId = intent.getIntExtra("BOOK_ID", -1)
        // An empty keyword is found at index 0 of every line, so every line of a searched type
        // matches.
        val keyword = intent.getStringExtra("KEYWORD") ?: ""

        val toolbar = findViewById<Toolbar>(R.id.book_search_toolbar)
        toolbar.title = "Search"
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.colorAccent))
        toolbar.setNavigationIcon(R.drawable.btn_back_material)
        toolbar.setNavigationOnClickListener { finish() }

        // Every section file is read here, before any view is filled.
        val matches = search(bookId, keyword)
        val empty = findViewById<TextView>(R.id.book_search_empty_txt)
        empty.text = "No results for \"$keyword\"."
        val list = findViewById<ListView>(R.id.book_search_list)
        // The list shows the "No results" text whenever matches is empty.
        list.emptyView = empty
        list.adapter = object : ArrayAdapter<Match>(this, R.layout.row_book_search, matches) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = convertView ?: layoutInflater.inflate(R.layout.row_book_search, parent, false)
                val match = matches[position]
                view.findViewById<TextView>(R.id.book_search_row_title).text = "${match.sectionTitle} - ${match.chapterTitle}"
                view.findViewById<TextView>(R.id.book_search_row_text).text = match.text
                return view
            }
        }
        list.setOnItemClickListener { _, _, position, _ ->
            val match = matches[position]
            // PageId 0 opens the first page of the chapter. No font, background or orientation
            // extras are sent, unlike a bookmark intent.
            startActivity(Intent(this, BookReaderActivity::class.java)
                .putExtra("BookId", bookId).putExtra("SectionId", match.sectionId)
                .putExtra("ChapterId", match.chapterId).putExtra("PageId", 0))
        }
    }

    /** Reads filesDir/<bookId>/section<N>.bml; a ChapterTitle line starts the next chapter (ids from 1). */
    private fun search(bookId: Int, keyword: String): List<Match> {
        // A missing or unreadable book.json gives no results.
        val meta = (application as ReaderApplication).loadBookMeta(bookId) ?: return emptyList()
        val matches = mutableListOf<Match>()
        meta.sections.forEachIndexed { s, section ->
            var chapter = 0
            File(filesDir, "$bookId/section${s + 1}.bml").forEachLine { line ->
                val type = line.substringBefore('|')
                val text = line.substringAfter('|', "")
                // The count goes up before the match test, so a matching ChapterTitle line belongs
                // to the chapter it opens.
                if (type == CommandType.ChapterTitle.name) chapter++
                val at = text.indexOf(keyword, 0, true)
                if (type in textTypes && at >= 0) {
                    // Lines before the first ChapterTitle count as chapter 1.
                    val chapterId = chapter.coerceAtLeast(1)
                    // The chapter title is looked up at index chapterId - 1, and is "" when
                    // book.json lists fewer chapters.
                    matches.add(Match(s + 1, chapterId, section.title, section.chapters.getOrElse(chapterId - 1) { "" },
                        snippet(text, at, keyword.length)))
                }
            }
        }
        return matches
    }

    /** The match with about 40 characters on each side, "…" where the text is cut. */
    private fun snippet(text: String, at: Int, length: Int): String {
        // Example: at=100, length=5, text length 120 gives start 60 and end 120, so the snippet is
        // "…" plus text[60,120) with no trailing "…".
        val start = (at - 40).coerceAtLeast(0)
        val end = (at + length + 40).coerceAtMost(text.length)
        return (if (start > 0) "…" else "") + text.substring(start, end) + (if (end < text.length) "…" else "")
    }
}

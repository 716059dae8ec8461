/*
 * Filters the store already loaded into ReaderApplication for books matching the keyword, lists
 * them with title, author and cover, and opens the tapped book. The filtered books list serves
 * both the adapter and the click listener. openBook sets the app's selected book, then picks the
 * reader or the preview depending on whether the book is on the shelf. If no store has been
 * loaded, the list is empty.
 */
package com.sylanix.apps.en.world.history

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.sylanix.apps.en.world.history.data.BookData

/**
 * Lists the store's books whose title, author, tags or description contain "KEYWORD" (any case).
 */
class StoreSearchActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate before any other use.
     */
    private lateinit var app: ReaderApplication

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_store_search)
        app = application as ReaderApplication
        // An empty keyword matches every book, because every string contains "".
        val keyword = intent.getStringExtra("KEYWORD") ?: ""

        val toolbar = findViewById<Toolbar>(R.id.store_search_toolbar)
        toolbar.title = "Search"
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.colorAccent))
        toolbar.setNavigationIcon(R.drawable.btn_back_material)
        toolbar.setNavigationOnClickListener { finish() }

        // A book listed in several categories is shown once.
        val books = app.storeData.categories.flatMap { it.pageData }.filterIsInstance<BookData>()
            .distinctBy { it.id }
            .filter { book ->
                (listOf(book.title, book.author, book.desc) + book.tags).any { it.contains(keyword, true) }
            }

        val empty = findViewById<TextView>(R.id.store_search_empty_txt)
        empty.text = "No books found for \"$keyword\"."
        val list = findViewById<ListView>(R.id.store_search_list)
        list.emptyView = empty
        // The adapter indexes books directly, so row positions match the click listener's
        // positions.
        list.adapter = object : ArrayAdapter<BookData>(this, R.layout.row_store_search, books) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = convertView ?: layoutInflater.inflate(R.layout.row_store_search, parent, false)
                val book = books[position]
                view.findViewById<TextView>(R.id.store_search_row_title).text = book.title
                view.findViewById<TextView>(R.id.store_search_row_author).text = book.author
                // The cover URL comes from the book id. Each getView starts a new load into the
                // row's ImageView.
                showImage(this@StoreSearchActivity, "https://cdn.example/books/store/english/${book.id}.png",
                    view.findViewById<ImageView>(R.id.store_search_row_img))
                return view
            }
        }
        list.setOnItemClickListener { _, _, position, _ -> openBook(books[position]) }
    }

    /** As the store home: a shelved book opens the reader at its shelf position, another the preview. */
    private fun openBook(book: BookData) {
        // Set before the next screen starts, so that screen can read bookData from the
        // application.
        app.setBookData(book)
        val shelved = app.getShelfBookIds().contains(book.id)
        val intent = Intent(this, if (shelved) BookReaderActivity::class.java else BookPreviewActivity::class.java)
        // Only a shelved book gets its saved section, chapter, page and display extras; the
        // preview intent carries none.
        app.getShelfBooks().find { it.bookId == book.id }?.setValuesToIntent(intent)
        startActivity(intent)
    }
}

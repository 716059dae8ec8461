/*
 * Shows the details of the book held in the application's bookData and lets the user download it.
 * onCreate fills the views from that shared object and wires the download button to
 * downloadZipFile with the zip path and the expected byte size. On success the button is disabled
 * and an analytics event is sent. The book is then appended to the stored shelf and reported to
 * the application, and the message's callback opens BookReaderActivity. The reader's starting
 * section and chapter come from the launching intent only when that intent is flagged as a promo.
 */
package com.sylanix.apps.en.world.history

import android.content.Context
import android.content.Intent
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.firebase.analytics.FirebaseAnalytics
import com.sylanix.apps.en.world.history.data.BookData
import kotlinx.android.synthetic.main.activity_book_preview.*

class BookPreviewActivity : AppCompatActivity() {
    // Cast from application in onCreate, so any other application class throws there.
    private lateinit var app : ReaderApplication

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_book_preview)

        app = application as ReaderApplication

        book_preview_toolbar.title = ""

        val drawable : Drawable? = ContextCompat.getDrawable(this, R.drawable.btn_back_material)
        val color = ContextCompat.getColor(this, R.color.colorAccent)
        // BlendModeColorFilter needs API 29 (Q); older versions fall back to the PorterDuff
        // setColorFilter overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            drawable?.colorFilter = BlendModeColorFilter(color, BlendMode.SRC_ATOP)
        } else {
            drawable?.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        }
        book_preview_toolbar.navigationIcon = drawable
        book_preview_toolbar.setNavigationOnClickListener{
            finish()
        }

        // finish() does not end onCreate; with null bookData the let block below skips all view
        // setup.
        if(app.bookData == null) {
            finish()
        }

        if(!app.adsRemoved) {
            val adView = findViewById<LinearLayout>(R.id.adBanner)
            showBanner(this@BookPreviewActivity, adView)
        }

        val firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        app.bookData?.let { bookData ->
            book_preview_title_text.text = bookData.title
            book_preview_author_text.text = bookData.author
            book_preview_publisher_text.text = "Published: " + bookData.published
            book_preview_desc_text.text = bookData.desc
            book_preview_keywords_text.text = bookData.tags.joinToString(", ")
            book_preview_comments.text = bookData.comments.joinToString("\n\n")
            // downloadSize is in kilobytes: 350 displays as "350KB" and becomes 358400 bytes in
            // the download call below.
            book_preview_book_size.text = bookData.downloadSize.toString() + "KB"

            // Cover and zip share one path that differs only in extension, e.g.
            // books/store/english/12.png and books/store/english/12.zip.
            val url = AppConstants.ContentURL + "books/store/english/" + bookData.id + ".png"
            showImage(this, url, book_preview_cover_img)

            book_preview_download_btn.setOnClickListener {
                downloadZipFile(
                        this,
                        bookData.id.toString() + ".zip",
                        bookData.id.toString(),
                        bookData.downloadSize * 1024,
                        getString(R.string.please_wait),
                        getString(R.string.book_download_message) ,
                        AppConstants.ContentURL + "books/store/english/" + bookData.id + ".zip",
                        {
                            sendFirebaseEvent(firebaseAnalytics, "download_" + bookData.id)
                            book_preview_download_btn.text = "COMPLETED"
                            book_preview_download_btn.isEnabled = false

                            updateShelf(bookData)
                            app.bookDownloaded(bookData.id)
                            showMessage(this, "Download completed.", "Your book is downloaded. Now you can read it from your mobile."
                            ) {
                                val intent = Intent(this, BookReaderActivity::class.java)
                                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                                intent.putExtra("BookId" , bookData.id)
                                intent.putExtra("PageId" , 0)
                                // Inside these lambdas this is still the activity, so this.intent
                                // is the intent that opened the preview; promo section and chapter
                                // default to 1 when absent.
                                if (this.intent.getBooleanExtra("IS_BOOK_PROMO", false)) {
                                    intent.putExtra("SectionId", this.intent.getIntExtra("SectionId", 1))
                                    intent.putExtra("ChapterId", this.intent.getIntExtra("ChapterId", 1))
                                } else{
                                    intent.putExtra("SectionId", 1)
                                    intent.putExtra("ChapterId", 1)
                                }

                                startActivity(intent)
                            }

                        },
                        {
                            // The button is left enabled and unchanged, so the user can press it
                            // again.
                            log("Download Failed")
                            sendFirebaseEvent(firebaseAnalytics, "download_fail_" + bookData.id)
                        }
                )
            }
        }
    }

    // Appends the id plus seven ~-separated default fields, e.g. 12~1~1~0~0~2~0~false, adding ~~
    // first only when the shelf already holds text; an id already present is appended again.
    fun updateShelf(data: BookData) {
        val pref = this.getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
        val shelf = pref.getString("StoreShelfBooks", "")!!
        var shelfRevised = shelf
        // Shelf entries are separated by "~~"
        shelfRevised += (if (shelf.isNotBlank()) "~~" else "") + data.id + "~1~1~0~0~2~0~false"
        val e = pref.edit()
        e.putString("StoreShelfBooks", shelfRevised)
        // apply persists asynchronously, while the in-memory preferences update at once.
        e.apply()
    }
}

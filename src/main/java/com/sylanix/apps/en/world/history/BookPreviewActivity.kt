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
    private lateinit var app : ReaderApplication

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_book_preview)

        app = application as ReaderApplication

        book_preview_toolbar.title = ""

        val drawable : Drawable? = ContextCompat.getDrawable(this, R.drawable.btn_back_material)
        val color = ContextCompat.getColor(this, R.color.colorAccent)
        // BlendModeColorFilter needs API 29, so older devices use the PorterDuff overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            drawable?.colorFilter = BlendModeColorFilter(color, BlendMode.SRC_ATOP)
        } else {
            drawable?.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        }
        this@BookPreviewActivity.book_preview_toolbar.navigationIcon = drawable
        this@BookPreviewActivity.book_preview_toolbar.setNavigationOnClickListener{
            this@BookPreviewActivity.finish()
        }

        // finish() does not end onCreate. The bookData?.let block below is what skips the rest
        // when bookData is null.
        if(app.bookData == null) {
            this@BookPreviewActivity.finish()
        }

        if(!app.adsRemoved) {
            val adView = findViewById<LinearLayout>(R.id.adBanner)
            showBanner(this@BookPreviewActivity, adView)
        }

        val mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
        app.bookData?.let {it2 ->
            book_preview_title_text.text = it2.title
            book_preview_author_text.text = it2.author
            book_preview_publisher_text.text = "Published: " + it2.published
            book_preview_desc_text.text = it2.desc
            book_preview_keywords_text.text = it2.tags.joinToString(", ")
            book_preview_comments.text = it2.comments.joinToString("\n\n")
            book_preview_book_size.text = it2.downloadSize.toString() + "KB"

            var url = AppConstants.ContentURL + "books/store/english/" + it2.id + ".png"
            showImage(this, url, book_preview_cover_img)

            this@BookPreviewActivity.book_preview_download_btn.setOnClickListener {
                downloadZipFile(
                        this,
                        it2.id.toString() + ".zip",
                        it2.id.toString(),
                        it2.downloadSize * 1024,
                        getString(R.string.please_wait),
                        getString(R.string.book_download_message) ,
                        AppConstants.ContentURL + "books/store/english/" + it2.id + ".zip",
                        {
                            sendFirebaseEvent(mFirebaseAnalytics, "download_" + it2.id)
                            this@BookPreviewActivity.book_preview_download_btn.text = "COMPLETED"
                            this@BookPreviewActivity.book_preview_download_btn.isEnabled = false

                            this@BookPreviewActivity.updateShelf(it2)
                            app.bookDownloaded(it2.id)
                            showMessage(this, "Download completed.", "Your book is downloaded. Now you can read it from your mobile."
                            ) {
                                val intent = Intent(this, BookReaderActivity::class.java)
                                // If a reader is already in the task, the activities above it are
                                // closed.
                                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                                intent.putExtra("BookId" , it2.id)
                                intent.putExtra("PageId" , 0)
                                // Promo launches pass their own section and chapter. Otherwise,
                                // and for any missing extra, reading starts at section 1, chapter
                                // 1.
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
                            log("Donwload Failed")
                            sendFirebaseEvent(mFirebaseAnalytics, "download_fail_" + it2.id)
                        }
                )
            }
        }
    }

    fun updateShelf(data: BookData) {
        val pref = this.getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
        val shelf = pref.getString("StoreShelfBooks", "")!!
        var shelfRevised = shelf
        // Shelf entries are separated by "~~"
        shelfRevised += (if (shelf.isNotBlank()) "~~" else "") + data.id + "~1~1~0~0~2~0~false";
        val e = pref.edit()
        e.putString("StoreShelfBooks", shelfRevised)
        // apply() writes to disk asynchronously, but later reads of this preference object see the
        // new shelf at once.
        e.apply()
    }
}

/*
 * Exercises the secondary screens under Robolectric: book preview and download, bookmarks, the
 * promotional list, the HTML page, store search and in-book search. setUp starts LocalCdn and
 * loads the store JSON bundled in assets into the application, so each screen sees the same
 * catalogue without going through LaunchActivity. Tests seed preferences, start a screen with
 * start, read and click ListView rows with rows and tap, and check launched intents with started,
 * which also asserts the target class. cdnDown points the localcdn.port property at a closed port
 * for one block and restores it afterwards, so failure paths can be reached.
 */
package com.sylanix.apps.en.world.history

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.sylanix.apps.en.world.history.dialog.LoadingDialog
import localcdn.LocalCdn
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    /**
     * A getter, so every use re-reads Robolectric's current application.
     */
    private val app get() = RuntimeEnvironment.getApplication() as ReaderApplication
    private val pref get() = app.getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)

    @Before
    fun setUp() {
        LocalCdn.start()
        // use closes the reader once the asset text is read; the parsed JSON becomes the app's
        // store before any screen starts.
        app.loadStoreJSON(JSONObject(app.assets.open("store-en-world.json").bufferedReader().use { it.readText() }))
    }

    /**
     * setClass replaces any component on the passed intent, so callers may pass an intent that
     * holds only extras; setup() takes the screen to resumed.
     */
    private fun <T : Activity> start(type: Class<T>, intent: Intent = Intent()): T =
        Robolectric.buildActivity(type, intent.setClass(app, type)).setup().get()

    /**
     * Each row view is built anew through the adapter with no recycled view, so the texts follow
     * the adapter's data rather than what is on screen.
     */
    private fun rows(list: ListView) = (0 until list.adapter.count).map { texts(list.adapter.getView(it, null, list)) }

    private fun tap(list: ListView, i: Int) {
        // A null view is passed, so the item-click listener must not depend on the clicked view;
        // idle then runs what the click posted.
        list.performItemClick(null, i, list.adapter.getItemId(i))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Takes the next started intent, removing it from the queue, and fails if it is absent or
     * aimed at another class.
     */
    private fun started(a: Activity, type: Class<*>): Intent =
        shadowOf(a).nextStartedActivity.also { assertEquals(type.name, it.component?.className) }

    /** Taps the toolbar's back arrow, which closes the screen. */
    private fun navigateUp(a: Activity, toolbar: Int) {
        val bar = a.findViewById<ViewGroup>(toolbar)
        (0 until bar.childCount).map { bar.getChildAt(it) }.first { it is ImageButton }.performClick()
        assertTrue(a.isFinishing)
    }

    /**
     * get returns untyped values, so Int and Boolean extras compare directly with lists such as
     * listOf(8001, 1, 1) or one ending in true.
     */
    private fun extras(i: Intent, vararg keys: String) = keys.map { i.extras!!.get(it) }

    /** Runs [block] with the CDN stand-in pointed at a closed loopback port: every CDN request fails. */
    private fun <T> cdnDown(block: () -> T): T {
        val port = System.getProperty("localcdn.port")
        // ServerSocket(0) picks a free loopback port and use closes it at once, so by the time the
        // block runs nothing listens there and each connection is refused.
        System.setProperty("localcdn.port", ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }.toString())
        try {
            return block()
        } finally {
            // Restored in finally, so a block that throws does not leave the closed port in place
            // for later tests.
            System.setProperty("localcdn.port", port)
        }
    }

    /**
     * setBookData chooses the book the preview shows; the wait ends only on an AlertDialog, the
     * result dialog of the download.
     */
    private fun download(id: Int, intent: Intent = Intent()): BookPreviewActivity {
        app.setBookData(id)
        return start(BookPreviewActivity::class.java, intent).also {
            it.findViewById<Button>(R.id.book_preview_download_btn).performClick()
            waitFor { shownDialog() is AlertDialog }
        }
    }

    /**
     * A finished download writes book.json and section1.bml under the book's id folder and appends
     * "8001~1~1~0~0~2~0~false" to the shelf: book 8001 at section 1, chapter 1, page 0.
     */
    @Test
    fun previewDownloadsShelvesAndOpensReaderOrSaysFailed() {
        val a = download(8001)
        assertTrue(texts(a.window.decorView).containsAll(listOf("History of India", "Ravi Menon", "Published: 2019", "96KB")))
        val btn = a.findViewById<Button>(R.id.book_preview_download_btn)
        assertEquals("COMPLETED", btn.text.toString())
        assertFalse(btn.isEnabled)
        assertTrue(File(app.filesDir, "8001/book.json").isFile && File(app.filesDir, "8001/section1.bml").isFile)
        assertEquals("8001~1~1~0~0~2~0~false", pref.getString("StoreShelfBooks", ""))
        assertTrue(app.hasBookDownloaded)
        assertTrue(dialogTexts().contains("Download completed."))
        clickInDialog("OK")
        assertEquals(listOf(8001, 1, 1), extras(started(a, BookReaderActivity::class.java), "BookId", "SectionId", "ChapterId"))

        val promo = download(8002, Intent().putExtra("IS_BOOK_PROMO", true).putExtra("SectionId", 2).putExtra("ChapterId", 2))
        // A second book is joined with "~~". The promo's section and chapter (2 and 2) go to the
        // reader intent, while its shelf entry still starts at 1 and 1.
        assertEquals("8001~1~1~0~0~2~0~false~~8002~1~1~0~0~2~0~false", pref.getString("StoreShelfBooks", ""))
        clickInDialog("OK")
        assertEquals(listOf(8002, 2, 2), extras(started(promo, BookReaderActivity::class.java), "BookId", "SectionId", "ChapterId"))

        // With requests refused, the button stays enabled, no book.json is written and the shelf
        // still lists only 8001 and 8002.
        val failed = cdnDown { download(8003) }
        assertTrue(dialogTexts().contains("Download failed"))
        assertTrue(failed.findViewById<Button>(R.id.book_preview_download_btn).isEnabled)
        assertFalse(File(app.filesDir, "8003/book.json").exists())
        assertEquals(listOf(8001, 8002), app.getShelfBookIds())
        clickInDialog("OK")
        navigateUp(failed, R.id.book_preview_toolbar)
    }

    /**
     * Bookmark fields are split on "~"; the list shows fields 2, 4 and 10. Tracing r[1], fields 0,
     * 1, 3, 5, 6, 7, 8 and 9 become the extras 8002, 2, 1, 4, 1, 3, 1 and true.
     */
    @Test
    fun bookmarksOpenAndDeleteTheChosenOne() {
        val r = listOf(
            "8001~1~Early India~2~The Vedic Age~3~0~2~0~false~The Vedas were composed",
            "8002~2~The New Kingdom~1~Hatshepsut and the Warrior Kings~4~1~3~1~true~Hatshepsut ruled as king",
            "8001~2~The Age of Empires~2~Ashoka and the Mauryan Empire~0~0~2~0~false~Ashoka turned to peace")
        pref.edit().putString("PrefBookmarks", r.joinToString("~~")).commit()
        val a = start(BookmarkActivity::class.java)
        val list = a.findViewById<ListView>(R.id.bookmarks_list)
        val shown = r.map { it.split("~").let { f -> listOf(f[2], f[4], f[10]) } }
        assertEquals(shown, rows(list))

        tap(list, 1)
        clickInDialog("Open")
        val open = started(a, BookReaderActivity::class.java)
        assertEquals(listOf(8002, 2, 1, 4, 1, 3, 1, true), extras(open, "BookId", "SectionId", "ChapterId", "PageId",
            "BackgroundId", "FontSize", "FontFace", "ScreenOrientation"))

        tap(list, 1)
        clickInDialog("Delete")
        // Deleting row 1 removes r[1] and joins the rest again with "~~", so both preference and
        // list keep r[0] then r[2].
        assertEquals("${r[0]}~~${r[2]}", pref.getString("PrefBookmarks", ""))
        assertEquals(listOf(shown[0], shown[2]), rows(list))
        clickInDialog("OK")
        tap(list, 0)
        clickInDialog("Delete")
        assertEquals(r[2], pref.getString("PrefBookmarks", ""))
        assertEquals(listOf(shown[2]), rows(list))

        clickInDialog("OK")
        // the reader meanwhile bookmarks the same page again, and another
        pref.edit().putString("PrefBookmarks", "${r[2]}~~${r[2]}~~${r[1]}").commit()
        tap(list, 0)
        clickInDialog("Delete")
        assertEquals("${r[2]}~~${r[1]}", pref.getString("PrefBookmarks", ""))
        assertEquals(listOf(shown[2], shown[1]), rows(list))
        navigateUp(a, R.id.bookmarks_toolbar)
    }

    /**
     * Row 4 of the loaded list is Empire Builder and opens its market page. With every request
     * refused, an "Internet Issue" dialog appears and OK finishes the screen.
     */
    @Test
    fun promotionalListsAppsOpensListingAndClosesOnError() {
        val a = start(PromotionalActivity::class.java)
        val list = a.findViewById<ListView>(R.id.list_promotional)
        waitFor { list.adapter != null }
        assertEquals(listOf("Our Apps", "History Quiz", "World Atlas", "More Games", "Empire Builder"),
            rows(list).map { it.first() })
        tap(list, 4)
        assertEquals("market://details?id=com.example.empirebuilder", shadowOf(a).nextStartedActivity.dataString)

        val b = cdnDown {
            start(PromotionalActivity::class.java).also { waitFor { shownDialog() is AlertDialog } }
        }
        assertTrue(dialogTexts().contains("Internet Issue"))
        clickInDialog("OK")
        assertTrue(b.isFinishing)

        // the list comes while the screen is paused: it shows on resume
        val looper = shadowOf(Looper.getMainLooper())
        // After pause, the loop waits up to 15 s of real time until the main looper has work
        // queued, i.e. the list result has been posted; after idle and resume the list must have 5
        // rows and no LoadingDialog may still be showing.
        val c = Robolectric.buildActivity(PromotionalActivity::class.java, Intent(app, PromotionalActivity::class.java)).setup()
        looper.idle()
        c.pause()
        val end = System.currentTimeMillis() + 15000
        while (looper.isIdle && System.currentTimeMillis() < end) Thread.sleep(20)
        looper.idle()
        c.resume()
        assertEquals(5, c.get().findViewById<ListView>(R.id.list_promotional).adapter.count)
        assertFalse(ShadowDialog.getShownDialogs().any { it is LoadingDialog && it.isShowing })
    }

    /**
     * With notif_url the WebView loads that address and no dialog is shown; without it a dialog
     * appears and OK finishes the screen.
     */
    @Test
    fun htmlLoadsNotifUrlOrInformsAndCloses() {
        val url = "https://cdn.example/news/offer.html"
        val a = start(HTMLActivity::class.java, Intent().putExtra("notif_url", url))
        assertEquals(url, shadowOf(a.findViewById<WebView>(R.id.web_view_html)).lastLoadedUrl)
        assertTrue(shownDialog() == null)

        val b = start(HTMLActivity::class.java)
        assertTrue(shownDialog() is AlertDialog)
        clickInDialog("OK")
        assertTrue(b.isFinishing)
    }

    /**
     * "laura BENNETT" matches the author regardless of case, and the single row taps like the home
     * list: preview when book 8002 is not shelved, reader at page 3 once the shelf holds
     * "8002~2~1~3…".
     */
    @Test
    fun storeSearchFindsAuthorAnyCaseAndOpensLikeHome() {
        val a = start(StoreSearchActivity::class.java, Intent().putExtra("KEYWORD", "laura BENNETT"))
        val list = a.findViewById<ListView>(R.id.store_search_list)
        assertEquals(listOf(listOf("Ancient Egypt", "Laura Bennett")), rows(list))
        tap(list, 0)
        started(a, BookPreviewActivity::class.java)
        assertEquals(8002, app.bookData?.id)
        pref.edit().putString("StoreShelfBooks", "8001~1~1~0~0~2~0~false~~8002~2~1~3~0~2~0~false").commit()
        tap(list, 0)
        assertEquals(listOf(8002, 2, 1, 3), extras(started(a, BookReaderActivity::class.java), "BookId", "SectionId", "ChapterId", "PageId"))

        val none = start(StoreSearchActivity::class.java, Intent().putExtra("KEYWORD", "Zanzibar"))
        assertNoMatch(none.findViewById(R.id.store_search_list), none.findViewById(R.id.store_search_empty_txt), "Zanzibar")
    }

    /**
     * The lowercase keyword finds four passages, each containing "Hatshepsut" with capitals and
     * headed by section and chapter titles; row 3 opens the reader at book 8002, section 2,
     * chapter 1.
     */
    @Test
    fun bookSearchListsMatchesAndOpensReaderThere() {
        installBook(app, 8002)
        val search = { k: String -> start(BookSearchActivity::class.java, Intent().putExtra("BOOK_ID", 8002).putExtra("KEYWORD", k)) }
        val a = search("hatshepsut")
        val list = a.findViewById<ListView>(R.id.book_search_list)
        val found = rows(list)
        assertEquals(4, found.size)
        found.forEach {
            assertEquals("The New Kingdom - Hatshepsut and the Warrior Kings", it[0])
            assertTrue(it[1], it[1].contains("Hatshepsut"))
        }
        tap(list, 3)
        assertEquals(listOf(8002, 2, 1), extras(started(a, BookReaderActivity::class.java), "BookId", "SectionId", "ChapterId"))

        val none = search("Zanzibar")
        assertNoMatch(none.findViewById(R.id.book_search_list), none.findViewById(R.id.book_search_empty_txt), "Zanzibar")
    }

    /**
     * A search with no hits must give an empty adapter and a visible empty message that repeats
     * the keyword.
     */
    private fun assertNoMatch(list: ListView, empty: TextView, keyword: String) {
        assertEquals(0, list.adapter.count)
        assertEquals(View.VISIBLE, empty.visibility)
        assertTrue(empty.text.toString(), empty.text.contains(keyword))
    }
}

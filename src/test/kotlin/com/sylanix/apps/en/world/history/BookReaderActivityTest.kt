/*
 * Robolectric tests that drive BookReaderActivity through touches, clicks and dialogs, and check
 * the results in its views, SharedPreferences and started intents. setUp starts LocalCdn, installs
 * book 8001 and marks the gesture tour as seen, so open() lands on a page straight away, by
 * default in extra large type. Helpers read the shown PaperView's private index, total and content
 * fields by reflection and turn swipes into page turns. They compare positions as lists of
 * section, chapter, shown page and pages in the chapter.
 */
package com.sylanix.apps.en.world.history

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ExpandableListView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.ViewAnimator
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.android.billingclient.api.BillingClient
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.sylanix.apps.en.world.history.data.SectionMeta
import com.sylanix.apps.en.world.history.dialog.ProgressBarDialog
import com.sylanix.apps.en.world.history.dialog.ReadSettingsDialog
import com.sylanix.apps.en.world.history.reader.data.PageVO
import com.sylanix.apps.en.world.history.reader.utils.BookParser
import com.sylanix.apps.en.world.history.reader.utils.Typesetter
import com.sylanix.apps.en.world.history.view.PaperView
import localcdn.LocalCdn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BookReaderActivityTest {
    private val app get() = RuntimeEnvironment.getApplication() as ReaderApplication
    private val pref get() = app.getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)

    @Before
    fun setUp() {
        LocalCdn.start()
        installBook(app, 8001)
        // With this flag false the reader opens the tour dialog first, which only the first test
        // wants.
        pref.edit().putBoolean("IS_GESTURE_HELP_SHOWN", true).commit()
    }

    /**
     * Drops any purchase a test recorded, as the bookmark test does, so the ads-removed state does
     * not carry over.
     */
    @After
    fun tearDown() = BillingClient.clearPurchasesForTest()

    /** Extra large type: a chapter takes more than one page under Robolectric's text measuring. */
    private fun open(intent: Intent = Intent().putExtra("BookId", 8001).putExtra("FontSize", 4)): ActivityController<BookReaderActivity> =
        Robolectric.buildActivity(BookReaderActivity::class.java, intent.setClass(app, BookReaderActivity::class.java)).setup()
            .also { c -> waitFor { c.get().shown() } }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun BookReaderActivity.shown() = findViewById<View>(R.id.book_reader_page_animator).visibility == View.VISIBLE

    private fun BookReaderActivity.paper() = findViewById<ViewAnimator>(R.id.book_reader_page_animator).currentView as PaperView

    /**
     * Looks the field up by a name string, so renaming index, total or content in PaperView breaks
     * these helpers only at run time.
     */
    private fun PaperView.field(name: String): Any? =
        PaperView::class.java.getDeclaredField(name).also { it.isAccessible = true }.get(this)

    /** section, chapter, shown page number (from 1), pages in the chapter */
    private fun BookReaderActivity.at() = listOf(sectionId, chapterId, paper().field("index") as Int, paper().field("total") as Int)

    private fun BookReaderActivity.page() = paper().field("content") as PageVO

    /** Draws the shown page and gives the colours the engine laid it out in. */
    private fun BookReaderActivity.inks(): Set<Int> {
        // Drawing lays the page out on first use and fills graphicElements with the colours the
        // engine holds at that moment; the 20 by 20 bitmap only supplies a canvas.
        paper().draw(Canvas(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888)))
        return page().graphicElements.map { it.color }.toSet()
    }

    private fun BookReaderActivity.swipe(from: Float, to: Float) {
        val v = findViewById<ViewAnimator>(R.id.book_reader_page_animator)
        // Down and up are placed at fractions of the animator's width at a fixed y of 100, so next
        // runs from 90 % to 10 % of the width and back runs the other way.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, v.width * from, 100f, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, v.width * to, 100f, 0))
        idle()
    }

    private fun BookReaderActivity.next() = swipe(0.9f, 0.1f)
    private fun BookReaderActivity.back() = swipe(0.1f, 0.9f)

    private fun BookReaderActivity.nextUntil(done: () -> Boolean) {
        // At most 40 turns, then check fails with the position reached, so a paging fault ends the
        // test rather than running on.
        repeat(40) { if (done()) return; next() }
        check(done()) { "not reached: ${at()}" }
    }

    private fun BookReaderActivity.click(id: Int) { findViewById<View>(id).performClick(); idle() }

    private fun BookReaderActivity.root() = findViewById<RelativeLayout>(R.id.book_reader_page_root_layout).background

    @Test
    fun opensAtFirstPageAfterTheTourOnFirstUse() {
        // Undoes setUp's flag so the tour is shown on this open.
        pref.edit().putBoolean("IS_GESTURE_HELP_SHOWN", false).commit()
        val a = Robolectric.buildActivity(BookReaderActivity::class.java,
            Intent(app, BookReaderActivity::class.java).putExtra("BookId", 8001)).setup().get()
        idle()
        assertTrue(dialogTexts().contains("Got it"))
        // No chapter is loaded while the tour is open.
        assertNull(a.chapter)
        // The flag is saved as soon as the tour is shown, before it is closed.
        assertTrue(pref.getBoolean("IS_GESTURE_HELP_SHOWN", false))
        // Back must leave the tour open, since only its button goes on to the first page.
        shownDialog()!!.onBackPressed()
        assertTrue(dialogTexts().contains("Got it"))
        clickInDialog("Got it")
        waitFor { a.shown() }
        assertEquals(listOf(1, 1, 1), a.at().take(3))
        // The first page is shown in the animator's left page view.
        assertTrue(a.paper() === a.findViewById<PaperView>(R.id.book_reader_left_page))
        assertEquals(CommandType.ChapterPageHeading, a.page().commands[0].type)
        assertTrue(a.page().commands.any { it.type == CommandType.Paragraph && it.script.isNotBlank() })
        assertEquals(View.GONE, a.findViewById<View>(R.id.book_reader_loading_layout).visibility)
    }

    @Test
    fun pagesAcrossChaptersAndSectionsAndSavesThePosition() {
        // Two shelf records joined by "~~"; by the end of the test only the 8001 record may
        // change.
        pref.edit().putString("StoreShelfBooks", "8002~1~1~0~1~2~0~false~~8001~1~1~0~1~2~0~false").commit()
        val c = open()
        val a = c.get()
        // Back on the book's first page only shows a toast and stays on page 1.
        a.back()
        assertEquals("You are at beginning of the book", ShadowToast.getTextOfLatestToast())
        assertEquals(1, a.at()[2])
        // A short swipe from 80 % to 70 % of the width still turns to the next page.
        a.swipe(0.8f, 0.7f)
        assertEquals(2, a.at()[2])
        a.nextUntil { a.at()[2] == a.at()[3] }
        val last = a.at()
        // Turning past the chapter's last page opens chapter 2 at page 1, and back returns to the
        // exact page and page count left.
        a.next()
        assertEquals(listOf(1, 2, 1), a.at().take(3))
        a.back()
        assertEquals(last, a.at())
        // the ad timer runs out: the next chapter goes through the interstitial, which has no fill
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(251))
        a.next()
        assertEquals(listOf(1, 2, 1), a.at().take(3))
        // and at the next chapter the ad that loaded fails to show: the page shows without it
        a.back()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(251))
        // Puts an ad whose show reports failure at once into the private interstitialAd field, so
        // the activity's failed-to-show path runs.
        BookReaderActivity::class.java.getDeclaredField("interstitialAd").apply { isAccessible = true }.set(a, object : InterstitialAd() {
            override fun show(activity: Activity) = fullScreenContentCallback!!.onAdFailedToShowFullScreenContent(AdError(0, "", ""))
        })
        a.next()
        assertEquals(listOf(1, 2, 1), a.at().take(3))
        assertTrue(a.shown())
        // Going on from section 1's last chapter crosses into section 2, chapter 1, page 1.
        a.nextUntil { a.sectionId == 2 }
        assertEquals(listOf(2, 1, 1), a.at().take(3))
        a.nextUntil { a.chapterId == 2 && a.at()[2] == a.at()[3] }
        val end = a.at()
        a.next()
        assertEquals("You are at end of the book", ShadowToast.getTextOfLatestToast())
        assertEquals(end, a.at())
        c.pause()
        // Pausing saves the position, with the page counted from 0, so the last shown page end[3]
        // is saved as end[3] - 1.
        assertEquals(listOf(2, 2, end[3] - 1), listOf("Section", "Chapter", "Page").map { pref.getInt("LastRead${it}Id", 0) })
        // The 8001 record now holds section 2, chapter 2 and that page, while the 8002 record is
        // unchanged.
        assertEquals("8002~1~1~0~1~2~0~false~~8001~2~2~${end[3] - 1}~1~4~0~false", pref.getString("StoreShelfBooks", ""))
    }

    @Test
    fun readingSettingsRelayPagesAndSetBackgrounds() {
        // At font size 3 the reader opens on a black background with white text, and the chapter
        // has a second page for next to reach.
        val c = open(Intent().putExtra("BookId", 8001).putExtra("FontSize", 3))
        val a = c.get()
        assertEquals(Color.BLACK, (a.root() as ColorDrawable).color)
        assertTrue(Color.WHITE in a.inks())
        a.next()
        val large = a.at()
        assertEquals(listOf(1, 1, 2), large.take(3))
        a.click(R.id.book_reader_menu_tools)
        assertTrue(shownDialog() is ReadSettingsDialog)
        // Choosing a type size lays the chapter out again and reopens it at page 1. Very small
        // type needs fewer pages than large, and extra large needs more than very small.
        clickInDialog("Very small")
        val small = a.at()
        assertEquals(listOf(1, 1, 1), small.take(3))
        assertTrue(small[3] < large[3])
        clickInDialog("Extra large")
        assertEquals(listOf(1, 1, 1), a.at().take(3))
        assertTrue(a.at()[3] > small[3])
        // Each colour scheme changes the root background and the ink together; inks sees the new
        // text colour, so the page was laid out again.
        clickInDialog("Day")
        assertEquals(Color.WHITE, (a.root() as ColorDrawable).color)
        assertTrue(Color.BLACK in a.inks())
        clickInDialog("Sepia")
        assertEquals(Color.argb(255, 233, 216, 188), (a.root() as ColorDrawable).color)
        assertTrue(Color.argb(255, 89, 65, 43) in a.inks())

        // Dark grey closes the settings and downloads its image, which becomes the root's bitmap
        // background.
        clickInDialog("Dark grey")
        assertTrue(shownDialog() !is ReadSettingsDialog)
        waitFor { "Download finished" in dialogTexts() }
        assertTrue(File(app.filesDir, "bg_dark_grey.png").exists())
        assertTrue(a.root() is BitmapDrawable)
        assertTrue(Color.argb(255, 149, 147, 143) in a.inks())

        // the download cannot be stored (a folder holds the zip's place): back to Day
        File(app.cacheDir, "bg_green.zip/x").apply { parentFile!!.mkdirs(); createNewFile() }
        // The settings dialog is opened again because choosing Dark grey closed it.
        a.click(R.id.book_reader_menu_tools)
        clickInDialog("Green")
        waitFor { "Download failed" in dialogTexts() }
        assertEquals(Color.WHITE, (a.root() as ColorDrawable).color)
        assertTrue(Color.BLACK in a.inks())
        c.pause()
        // Pausing stores the Day fallback as background 0 and the last size chosen, Extra large,
        // as 4.
        assertEquals(listOf(0, 4), listOf(pref.getInt("LastReadBackground", -1), pref.getInt("LastReadFontSize", -1)))
    }

    @Test
    fun drawerListsChaptersJumpsAndItsEntriesRespond() {
        val a = open().get()
        val drawer = a.findViewById<DrawerLayout>(R.id.drawerLayout)
        // The drawer is opened without animation so it is fully open once the looper is idled.
        drawer.openDrawer(GravityCompat.START, false)
        idle()
        assertEquals("History of India", a.findViewById<TextView>(R.id.book_reader_nav_drawer_title).text.toString())
        val list = a.findViewById<ExpandableListView>(R.id.book_reader_nav_drawer_list)
        val adapter = list.expandableListAdapter
        assertEquals(listOf("Early India", "The Age of Empires"), (0 until adapter.groupCount).map { (adapter.getGroup(it) as SectionMeta).title })
        assertEquals(listOf("The Rise of Magadha", "Ashoka and the Mauryan Empire"), (0..1).map { adapter.getChild(1, it) })
        // A row counts as current when its background is not transparent, that is, when
        // NavMenuAdapter gave it the accent colour.
        fun bold(g: Int, ch: Int) = (adapter.getChildView(g, ch, false, null, list)
            .findViewById<TextView>(R.id.nav_menu_child_title).background as ColorDrawable).color != Color.TRANSPARENT
        assertTrue(bold(0, 0) && !bold(1, 0))
        list.expandGroup(1)
        // The group is expanded first so the child has a flat position to click. The jump lands on
        // section 2, chapter 1, page 1 and moves the highlight.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)), 0)
        idle()
        assertEquals(listOf(2, 1, 1), a.at().take(3))
        assertTrue(bold(1, 0) && !bold(0, 0))

        val started = shadowOf(a)
        a.click(R.id.navMenuBookmark)
        assertEquals(BookmarkActivity::class.java.name, started.nextStartedActivity.component!!.className)
        a.click(R.id.navMenuHome)
        // Home starts LaunchActivity with CLEAR_TOP and without the DOWNLOAD_IMAGES extra; the
        // images entry below starts it with that extra set to true.
        started.nextStartedActivity.let {
            assertEquals(LaunchActivity::class.java.name, it.component!!.className)
            assertTrue(it.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0 && !it.hasExtra("DOWNLOAD_IMAGES"))
        }
        // For book 8001 the images entry is shown and the fonts entry hidden; the fonts test
        // checks the reverse for book 8002.
        assertEquals(View.GONE, a.findViewById<View>(R.id.navMenuDownloadFonts).visibility)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.navDownloadCourseImages).visibility)
        a.click(R.id.navDownloadCourseImages)
        started.nextStartedActivity.let {
            assertEquals(LaunchActivity::class.java.name, it.component!!.className)
            assertTrue(it.getBooleanExtra("DOWNLOAD_IMAGES", false))
        }

        // With activity checking on, starting an intent that no installed activity handles throws,
        // so the mail entry falls back to its toast.
        shadowOf(app).checkActivities(true) // no email app
        a.click(R.id.navMenuMail)
        assertEquals("No email app is installed.", ShadowToast.getTextOfLatestToast())
        a.click(R.id.book_reader_menu_search)
        // The keyword typed in the search dialog reaches BookSearchActivity together with the book
        // id.
        shownDialog()!!.findViewById<EditText>(R.id.dialog_search_keyword).setText("Ashoka")
        shownDialog()!!.findViewById<Button>(R.id.dialog_search_button).performClick()
        started.nextStartedActivity.let {
            assertEquals(BookSearchActivity::class.java.name, it.component!!.className)
            assertEquals(8001, it.getIntExtra("BOOK_ID", 0))
            assertEquals("Ashoka", it.getStringExtra("KEYWORD"))
        }
    }

    @Test
    fun downloadsFontsFromTheDrawerForOtherBooks() {
        installBook(app, 8002)
        val a = open(Intent().putExtra("BookId", 8002)).get()
        assertEquals(View.GONE, a.findViewById<View>(R.id.navDownloadCourseImages).visibility)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.navMenuDownloadFonts).visibility)
        a.click(R.id.navMenuDownloadFonts)
        // A progress dialog is shown while the font zip downloads, and its files land under
        // filesDir/fonts.
        assertTrue(ShadowDialog.getShownDialogs().any { it is ProgressBarDialog })
        waitFor { "Download finished" in dialogTexts() }
        assertTrue(File(app.filesDir, "fonts/readme.txt").exists())
    }

    @Test
    fun rotatesResetsAndReopensTheLastReadPage() {
        val c = open()
        val a = c.get()
        // Moves into chapter 2 and one page on, so the rotation below can be seen to reopen the
        // chapter at page 1.
        a.nextUntil { a.chapterId == 2 }
        a.next()
        a.click(R.id.book_reader_menu_rotate)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.requestedOrientation)
        assertTrue(a.screenWidth > a.screenHeight)
        assertEquals(listOf(1, 2, 1), a.at().take(3))
        c.pause().resume()
        assertTrue(pref.getBoolean("LastReadOrientation", false))
        val started = shadowOf(a)
        a.click(R.id.navMenuLastRead)
        started.nextStartedActivity.let {
            assertEquals(BookReaderActivity::class.java.name, it.component!!.className)
            // Last read reopens the saved place, chapter 2 with page id 0 for the shown page 1,
            // and passes the landscape flag.
            assertEquals(listOf(8001, 1, 2, 0), listOf("BookId", "SectionId", "ChapterId", "PageId").map { k -> it.getIntExtra(k, -1) })
            assertTrue(it.getBooleanExtra("ScreenOrientation", false))
        }
        a.click(R.id.navMenuReset)
        assertTrue("Reset Page Settings" in dialogTexts())
        clickInDialog("Yes")
        // Yes writes the fixed reset values rather than the current place: chapter 1, page 0, font
        // size 2, background 1 and portrait.
        assertEquals(listOf(1, 0, 2, 1), listOf("ChapterId", "PageId", "FontSize", "Background")
            .map { pref.getInt("LastRead" + it, -1) })
        assertTrue(!pref.getBoolean("LastReadOrientation", true))
        assertTrue("Success" in dialogTexts())
        clickInDialog("OK")
        // OK then restarts the reader at chapter 1, page 0, in portrait.
        started.nextStartedActivity.let {
            assertEquals(listOf(1, 0), listOf("ChapterId", "PageId").map { k -> it.getIntExtra(k, -1) })
            assertTrue(!it.getBooleanExtra("ScreenOrientation", true))
        }
    }

    @Test
    fun bookmarksKeepElevenAndOpenAtTheirPage() {
        BillingClient.recordPurchaseForTest(app.getString(R.string.iapp_id))
        val a = open().get()
        assertTrue(app.adsRemoved) // the reader's billing check found the owned purchase
        a.next()
        a.click(R.id.book_reader_menu_bookmark)
        assertTrue("Bookmarks" in dialogTexts())
        // BookmarkActivity, built on its own, lists the one saved bookmark with its section and
        // chapter titles.
        val bm = Robolectric.buildActivity(BookmarkActivity::class.java).setup().get()
        val list = bm.findViewById<ListView>(R.id.bookmarks_list)
        assertEquals(1, list.adapter.count)
        val row = texts(list.adapter.getView(0, null, list))
        assertTrue(row.toString(), row.containsAll(listOf("Early India", "The Indus Valley Civilisation")))
        shadowOf(list).performItemClick(0)
        idle()
        clickInDialog("Open")
        // The intent from the bookmark's Open reopens the reader at the same place, page 2.
        val reopened = open(shadowOf(bm).nextStartedActivity).get()
        assertEquals(a.at(), reopened.at())
        assertEquals(2, reopened.at()[2])

        // Ten more bookmarks of page 2 and one of page 1 make eleven in all. The last two store
        // page ids 1 and 0, counted from 0.
        repeat(10) { a.click(R.id.book_reader_menu_bookmark) }
        a.back()
        a.click(R.id.book_reader_menu_bookmark)
        val marks = app.getBookmarks()
        assertEquals(11, marks.size)
        assertEquals(listOf(1, 0), listOf(marks[9].pageId, marks[10].pageId))
    }

    @Test
    fun parserCutsChaptersIntoPagesThatFit() {
        val dir = File(app.filesDir, "8001")
        val paint = Paint()
        val parser = BookParser("$dir/section1.bml", "$dir/", app.assets)
        // Width and height are both 300. Page heading 12, title 24, header 20, body 16 and line
        // spacing 10 are the same values the Typesetter below gets, so heights are measured as the
        // parser measured them.
        fun load(chapter: Int) = parser.loadChapter(false, chapter, paint, 300f, 300f, 12f, 24f, 20f, 16f, 10f)
        val pages = load(1)!!.pages
        assertTrue(pages.size > 1)
        val setter = Typesetter(paint, 300f, 10f, 12f, 24f, 20f, 16f)
        pages.forEach { p ->
            assertEquals(CommandType.ChapterPageHeading, p.commands[0].type)
            // Each page starts with the heading, and its commands' heights add up to no more than
            // the 300 page height.
            assertTrue(p.commands.sumOf { setter.height(it).toDouble() } <= 300.0)
        }
        // The chapter's paragraph text, taken from the file up to the line that starts
        // "ChapterTitle|The Vedic", must equal the paragraph pieces of all pages joined in order,
        // so cutting neither drops nor repeats a character. A piece cut at a page end keeps its
        // trailing space, which is what makes the joins match.
        val source = File(dir, "section1.bml").readLines().takeWhile { !it.startsWith("ChapterTitle|The Vedic") }
            .filter { it.startsWith("Paragraph|") }.joinToString("") { it.substringAfter('|').trim() }
        assertEquals(source, pages.flatMap { it.commands }.filter { it.type == CommandType.Paragraph }.joinToString("") { it.script })
        // A chapter the file does not have and a file that does not exist both give null.
        assertNull(load(3))
        assertNull(BookParser("$dir/section9.bml", "", app.assets).loadChapter(false, 1, paint, 300f, 300f, 12f, 24f, 20f, 16f, 10f))
    }
}

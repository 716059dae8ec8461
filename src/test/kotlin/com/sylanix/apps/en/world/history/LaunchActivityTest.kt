/*
 * Drives LaunchActivity end to end under Robolectric: each test seeds the shared preferences,
 * builds the activity with optional string extras, drains the main looper, then checks tabs,
 * dialogs, started intents and system-service shadows. The helpers build on one another: launch
 * creates and idles the activity, tab selects a tab and waits for its list to fill, tap clicks a
 * row and lets its delayed handler run, and started takes the next intent the activity fired.
 * quiet writes two preference keys so the store-update and course-images dialogs stay out of tests
 * about other features. LocalCdn is started before each test and recorded purchases are cleared
 * after it, so billing state does not carry over.
 */
package com.sylanix.apps.en.world.history

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.google.android.material.tabs.TabLayout
import com.google.firebase.messaging.FirebaseMessaging
import com.sylanix.apps.en.world.history.notif.NotificationReceiver
import localcdn.LocalCdn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LaunchActivityTest {
    /**
     * Set in setUp from Robolectric's application; the cast fails if the test application is not a
     * ReaderApplication.
     */
    private lateinit var app: ReaderApplication
    /**
     * A getter, so each use reads the preferences of the app set in setUp; ScreensTest reads the
     * same file name.
     */
    private val prefs get() = app.getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)

    @Before
    fun setUp() {
        // Started before any activity is built in the test; ScreensTest's cdnDown shows that its
        // address is taken from the localcdn.port system property.
        LocalCdn.start()
        app = RuntimeEnvironment.getApplication() as ReaderApplication
    }

    /**
     * Without this, a purchase recorded by one test would still count in the next one, which would
     * then see ads removed.
     */
    @After
    fun tearDown() = BillingClient.clearPurchasesForTest()

    /**
     * newerStoreIsSavedAndShownAfterOkThenNotFetchedAgain shows that when this key is missing, the
     * fetched store raises storeVersionNo to 2 and opens a "New books!.." dialog, and
     * courseImagesAskPermission… shows that a missing images flag opens the download dialog;
     * writing both up front keeps both dialogs away. commit returns only after the write, so the
     * values are in place before launch.
     */
    private fun quiet() = prefs.edit().putInt("STORE_VERSION_NO", 2).putBoolean("IS_IMAGES_DOWNLOADED", true).commit()

    /**
     * The string extras are put into the given intent itself, so a caller's own intent (a
     * notification's content intent, or one with the boolean DOWNLOAD_IMAGES extra) gets them too.
     * setup() takes the activity to resumed, and the following idle runs work it posted, such as
     * dialogs.
     */
    private fun launch(vararg extras: Pair<String, String>, intent: Intent = Intent(app, LaunchActivity::class.java)) =
        Robolectric.buildActivity(LaunchActivity::class.java, intent.apply { extras.forEach { putExtra(it.first, it.second) } })
            .setup().get().also { idle() }

    /**
     * Runs only main-looper tasks that are already due; delayed tasks need idleFor, as in tap.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Tab fragments are looked up by the tag "f" plus the index, e.g. "f2" for the third tab, and
     * the list counts as ready only once it has at least one row, so an empty tab never returns.
     */
    private fun tab(a: AppCompatActivity, i: Int): RecyclerView {
        a.findViewById<TabLayout>(R.id.tabLayout).getTabAt(i)!!.select()
        var list: RecyclerView? = null
        // The lambda both stores the lookup in list and returns the stop condition, so list holds
        // the filled list when waitFor returns and the !! below cannot fail.
        waitFor {
            list = a.supportFragmentManager.findFragmentByTag("f$i")?.view?.findViewById(R.id.fragment_category_home_list)
            (list?.adapter?.itemCount ?: 0) > 0
        }
        return list!!
    }

    private fun tap(list: RecyclerView, pos: Int) {
        // Scrolling first makes the RecyclerView bind a holder for pos; for a row off screen
        // findViewHolderForAdapterPosition would return null and the !! would throw.
        list.scrollToPosition(pos)
        idle()
        list.findViewHolderForAdapterPosition(pos)!!.itemView.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)) // the click animation ends
    }

    /**
     * nextStartedActivity removes the intent it returns, so each call sees a different launch, and
     * null means nothing was started since the last call.
     */
    private fun started(a: Activity): Intent? = shadowOf(a).nextStartedActivity

    /**
     * Compares the explicit component's class name; the receiver must be non-null and carry a
     * component, so it is only used on explicit intents, not market or web links.
     */
    private inline fun <reified T> Intent?.isFor() = assertEquals(T::class.java.name, this!!.component!!.className)

    /**
     * Clicks the options item with this id, then drains the looper so any dialog or start it
     * causes can be checked.
     */
    private fun menu(a: Activity, id: Int) = shadowOf(a).clickMenuItem(id).also { idle() }

    /**
     * Builds the class named by the manifest's launch intent rather than LaunchActivity itself, so
     * the test also checks the declared entry point. The first tab must list two bookable titles
     * with READ NOW, the second none; recreate() then rebuilds the activity and the second tab
     * must show the same texts.
     */
    @Test
    fun manifestStartShowsBundledCategoriesAndTheirBooks() {
        quiet()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launch.component!!.className) as Class<Activity>
        val start = Robolectric.buildActivity(type, launch).setup()
        val a = start.get() as AppCompatActivity
        val first = texts(tab(a, 0))
        val tabs = a.findViewById<TabLayout>(R.id.tabLayout)
        assertEquals(listOf("Ancient World", "Medieval & Modern", "Our Games"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text })
        assertEquals(listOf("History of India", "Ravi Menon"), first.take(2))
        assertTrue(first.containsAll(listOf("Ancient Egypt", "Laura Bennett")))
        assertEquals(2, first.count { it == "READ NOW" })
        val second = texts(tab(a, 1))
        assertTrue(second.containsAll(listOf("The Silk Road", "Omar Haddad", "The Industrial Revolution", "More books soon")))
        assertFalse(second.contains("READ NOW") || second.contains("History of India"))
        val rotated = start.recreate().get() as AppCompatActivity
        assertEquals(second, texts(tab(rotated, 1)))
    }

    /**
     * Only the images flag is set, so the fetched store counts as newer: it is written to
     * store-en-world.json and storeVersionNo becomes 2, yet the list keeps the old books until OK
     * is clicked in the "New books!.." dialog.
     */
    @Test
    fun newerStoreIsSavedAndShownAfterOkThenNotFetchedAgain() {
        prefs.edit().putBoolean("IS_IMAGES_DOWNLOADED", true).commit()
        val a = launch()
        waitFor { dialogTexts().contains("New books!..") }
        val saved = File(app.filesDir, "store-en-world.json")
        assertTrue(saved.readText().contains("Ancient Greece"))
        assertEquals(2, app.storeVersionNo)
        assertFalse(texts(tab(a, 0)).contains("Ancient Greece"))
        clickInDialog("OK")
        waitFor { texts(tab(a, 0)).contains("Ancient Greece") }

        // A timestamp of 0 marks the saved file: if the next launch rewrote it, lastModified would
        // change, so the check below proves the store was not fetched and saved again.
        saved.setLastModified(0)
        val b = launch()
        assertTrue(texts(tab(b, 0)).contains("Ancient Greece"))
        // Thirty rounds of 50 ms real sleep plus an idle give a background fetch about 1.5 s to
        // finish and post, if one were started.
        repeat(30) { Thread.sleep(50); idle() }
        assertEquals(0, saved.lastModified())
        assertNull(shownDialog())
    }

    /**
     * The shelf string is read, per the extras checked below, as book 8002, section 2, chapter 1,
     * page 3, background 1, font size 3, font face 1 and orientation true. Row 0 of the first tab
     * (book 8001, not shelved) opens the preview, row 1 (shelved 8002) opens the reader at that
     * position, and row 2 of the second tab is not a book and starts nothing.
     */
    @Test
    fun bookTapOpensPreviewOrShelvedReaderAndNonBookDoesNothing() {
        quiet()
        prefs.edit().putString("StoreShelfBooks", "8002~2~1~3~1~3~1~true").commit()
        val a = launch()
        tap(tab(a, 0), 0)
        started(a).isFor<BookPreviewActivity>()
        assertEquals(8001, app.bookData!!.id)
        tap(tab(a, 0), 1)
        val reader = started(a)!!
        reader.isFor<BookReaderActivity>()
        assertEquals(listOf(8002, 2, 1, 3, 1, 3, 1), listOf("BookId", "SectionId", "ChapterId", "PageId", "BackgroundId", "FontSize", "FontFace").map { reader.getIntExtra(it, -1) })
        assertTrue(reader.getBooleanExtra("ScreenOrientation", false))
        assertEquals(8002, app.bookData!!.id)
        tap(tab(a, 1), 2)
        assertNull(started(a))
    }

    /**
     * Online, the third tab lists promo rows and row 1 opens a market link. With the active
     * network marked DISCONNECTED, the same tab shows only the connection message and its list
     * gets no adapter, which is why the test waits for the fragment view instead of calling tab.
     */
    @Test
    fun ourGamesListsPromosOnlineAndAsksForConnectionOffline() {
        quiet()
        val a = launch()
        val games = tab(a, 2)
        assertTrue(texts(games).containsAll(listOf("Our Apps", "History Quiz", "Test what you have read", "World Atlas", "More Games", "Empire Builder")))
        tap(games, 1)
        assertEquals("market://details?id=com.example.historyquiz", started(a)!!.dataString)

        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED))
        val b = launch()
        b.findViewById<TabLayout>(R.id.tabLayout).getTabAt(2)!!.select()
        waitFor { b.supportFragmentManager.findFragmentByTag("f2")?.view != null }
        val view = b.supportFragmentManager.findFragmentByTag("f2")!!.requireView()
        assertEquals(listOf("Please check your internet connection"), texts(view))
        assertNull(view.findViewById<RecyclerView>(R.id.fragment_category_home_list).adapter)
    }

    /**
     * With no LastRead keys stored, the last-read item starts nothing and shows a message; once
     * the keys are written it starts the reader with them and points bookData at book 8002. The
     * search dialog trims the typed keyword, so " Egypt " reaches StoreSearchActivity as "Egypt".
     */
    @Test
    fun menuOpensBookmarksLastReadAndStoreSearch() {
        quiet()
        val a = launch()
        menu(a, R.id.action_bookmark)
        started(a).isFor<BookmarkActivity>()
        menu(a, R.id.action_last_read)
        assertNull(started(a))
        assertTrue(dialogTexts().contains("No last read page"))
        clickInDialog("OK")
        prefs.edit().putInt("LastReadBookId", 8002).putInt("LastReadSectionId", 2).putInt("LastReadChapterId", 2)
            .putInt("LastReadPageId", 4).putInt("LastReadFontSize", 3).commit()
        menu(a, R.id.action_last_read)
        val reader = started(a)!!
        reader.isFor<BookReaderActivity>()
        assertEquals(listOf(8002, 2, 2, 4, 3), listOf("BookId", "SectionId", "ChapterId", "PageId", "FontSize").map { reader.getIntExtra(it, -1) })
        assertEquals("Ancient Egypt", app.bookData!!.title)
        menu(a, R.id.action_search)
        shownDialog()!!.findViewById<EditText>(R.id.dialog_search_keyword).setText(" Egypt ")
        shownDialog()!!.findViewById<View>(R.id.dialog_search_button).performClick()
        val search = started(a)!!
        search.isFor<StoreSearchActivity>()
        assertEquals("Egypt", search.getStringExtra("KEYWORD"))
    }

    @Test
    fun menuAndHelpDialogOpenStoreMailAndFacebook() {
        quiet()
        val a = launch()
        val rate = "market://details?id=${app.packageName}"
        val dev = "market://dev?id=0000000000000000000"
        // Clicks the menu item, then the named dialog button if one is given, and returns the
        // intent that resulted; started(a)!! fails the test if nothing was launched.
        fun opens(item: Int, button: String? = null): Intent {
            menu(a, item)
            button?.let { clickInDialog(it) }
            return started(a)!!
        }
        assertEquals(rate, opens(R.id.action_rate_app).dataString)
        assertEquals(dev, opens(R.id.action_more_apps).dataString)
        val mail = opens(R.id.action_mail)
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("support@reader.example", mail.data!!.schemeSpecificPart)
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT)!!.contains(app.getString(R.string.app_name)))
        assertEquals("https://www.facebook.com/examplereader", opens(R.id.action_facebook).dataString)
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.facebook.katana"
            applicationInfo = ApplicationInfo().apply { packageName = "com.facebook.katana" }
        })
        assertTrue(opens(R.id.action_facebook).dataString!!.startsWith("fb://facewebmodal/f?href="))
        assertEquals(rate, opens(R.id.action_help, "Rate us").dataString)
        assertEquals("support@reader.example", opens(R.id.action_help, "Mail us").data!!.schemeSpecificPart)
        assertEquals(dev, opens(R.id.action_help, "More apps").dataString)
        // checkActivities(true) makes startActivity throw ActivityNotFoundException when no
        // activity resolves the intent, so the mail item falls back to the toast checked below.
        shadowOf(app).checkActivities(true) // no email app
        menu(a, R.id.action_mail)
        assertEquals("No email app is installed.", ShadowToast.getTextOfLatestToast())
    }

    /**
     * app_id has surrounding spaces, yet the market link carries the trimmed id. With title,
     * description and image the promo dialog opens; with app_id alone PromotionalActivity starts;
     * html_link opens HTMLActivity with the link passed on as notif_url.
     */
    @Test
    fun promoExtrasOpenPromoDialogPromotionalListOrHtml() {
        quiet()
        val a = launch("app_id" to " com.example.worldatlas ", "app_title" to "World Atlas",
            "app_description" to "Maps of every age", "app_image_url" to "https://cdn.example/promo/world_atlas.png")
        assertTrue(dialogTexts().containsAll(listOf("World Atlas", "Maps of every age")))
        clickInDialog("Install")
        assertEquals("market://details?id=com.example.worldatlas", started(a)!!.dataString)
        val b = launch("app_id" to "com.example.worldatlas")
        started(b).isFor<PromotionalActivity>()
        val c = launch("html_link" to "https://cdn.example/news.html")
        val html = started(c)!!
        html.isFor<HTMLActivity>()
        assertEquals("https://cdn.example/news.html", html.getStringExtra("notif_url"))
    }

    /**
     * The shelf entry puts book 8001 at section 2, chapter 2, page 5. A shelved book_promo_id
     * opens the reader there; an unshelved one opens the preview with the string section and
     * chapter extras turned into ints and IS_BOOK_PROMO set. last_read needs only LastReadBookId
     * here to open the reader on book 8001.
     */
    @Test
    fun bookExtrasOpenReaderPreviewOrBookmarks() {
        quiet()
        prefs.edit().putString("StoreShelfBooks", "8001~2~2~5~0~2~0~false").putInt("LastReadBookId", 8001).commit()
        val shelved = started(launch("book_promo_id" to "8001"))!!
        shelved.isFor<BookReaderActivity>()
        assertEquals(listOf(8001, 2, 2, 5), listOf("BookId", "SectionId", "ChapterId", "PageId").map { shelved.getIntExtra(it, -1) })
        assertEquals(8001, app.bookData?.id)
        val preview = started(launch("book_promo_id" to "8002", "book_promo_section_id" to "2", "book_promo_chapter_id" to "1"))!!
        preview.isFor<BookPreviewActivity>()
        assertEquals(2, preview.getIntExtra("SectionId", -1))
        assertEquals(1, preview.getIntExtra("ChapterId", -1))
        assertTrue(preview.getBooleanExtra("IS_BOOK_PROMO", false))
        assertEquals(8002, app.bookData!!.id)
        val last = started(launch("last_read" to "true"))!!
        last.isFor<BookReaderActivity>()
        assertEquals(8001, last.getIntExtra("BookId", -1))
        started(launch("book_marks" to "true")).isFor<BookmarkActivity>()
    }

    /**
     * Counter trace: stored 3, the first launch shows nothing and the second shows the prompt, so
     * it appears on the fifth start. "Later" resets the counter to 0. "Never" stops the prompt
     * even when the counter is set back to 4, until IS_USER_DENIED is cleared; "Rate now" opens
     * the market page and sets IS_USER_RATED.
     */
    @Test
    fun ratingPromptAtFifthStartAndItsAnswers() {
        quiet()
        prefs.edit().putInt("TOTAL_TIMES_PLAYED", 3).commit()
        launch()
        assertNull(shownDialog())
        launch()
        clickInDialog("Later")
        assertEquals(0, prefs.getInt("TOTAL_TIMES_PLAYED", -1))
        prefs.edit().putInt("TOTAL_TIMES_PLAYED", 4).commit()
        launch()
        clickInDialog("Never")
        launch()
        assertNull(shownDialog())
        prefs.edit().putBoolean("IS_USER_DENIED", false).putInt("TOTAL_TIMES_PLAYED", 4).commit()
        val a = launch()
        clickInDialog("Rate now")
        assertEquals("market://details?id=${app.packageName}", started(a)!!.dataString)
        assertTrue(prefs.getBoolean("IS_USER_RATED", false))
    }

    /**
     * The store version is set but the images flag is not, so launch asks about course images. A
     * denied storage permission gives the "Course Images Download!" notice; with it granted,
     * DOWNLOAD fills the external CourseImages folder, sets IS_IMAGES_DOWNLOADED and sets
     * contentPath to that folder with a trailing slash.
     */
    @Test
    fun courseImagesAskPermissionDownloadAndAreRestored() {
        prefs.edit().putInt("STORE_VERSION_NO", 2).commit()
        val a = launch()
        assertTrue(dialogTexts().contains("Course Content Images"))
        clickInDialog("DOWNLOAD")
        val request = shadowOf(a).lastRequestedPermission
        assertTrue(request.requestedPermissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE))
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(dialogTexts().contains("Course Images Download!"))
        clickInDialog("OK")

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        launch()
        clickInDialog("DOWNLOAD")
        waitFor { app.contentPath.isNotEmpty() }
        val dir = app.getExternalFilesDir("CourseImages")!!
        assertEquals(dir.absolutePath + "/", app.contentPath)
        assertTrue(File(dir, "ashoka.png").isFile && File(dir, "indus_seal.png").isFile)
        assertTrue(prefs.getBoolean("IS_IMAGES_DOWNLOADED", false))
        assertTrue(dialogTexts().contains(app.getString(R.string.download_finished)))
        clickInDialog("OK")

        // With the images flag still true, a launch without CONTENT_PATH shows no dialog and
        // rebuilds contentPath from the external files folder.
        prefs.edit().remove("CONTENT_PATH").commit()
        launch()
        assertNull(shownDialog())
        assertEquals(dir.absolutePath + "/", app.contentPath)
        // the reader's course-images entry asks again even when images exist
        launch(intent = Intent(app, LaunchActivity::class.java).putExtra("DOWNLOAD_IMAGES", true))
        assertTrue(dialogTexts().contains("Course Content Images"))
    }

    /**
     * A recorded purchase of the iapp_id product sets adsRemoved, hides the launch banner and lets
     * back finish at once with no dialog; tab fragments made later hide their own banner too.
     */
    @Test
    fun ownedPurchaseRemovesAdsOtherwiseBackAsksToExit() {
        quiet()
        BillingClient.recordPurchaseForTest(app.getString(R.string.iapp_id))
        val a = launch()
        assertTrue(app.adsRemoved)
        assertEquals(View.GONE, a.findViewById<View>(R.id.book_launch_ad_banner).visibility)
        a.onBackPressed()
        assertTrue(a.isFinishing)
        assertNull(shownDialog())
        val later = launch().also { tab(it, 0) } // tabs made after the purchase hide the remove-ads banner too
        assertEquals(View.GONE, later.findViewById<View>(R.id.fragment_category_remove_ads_banner).visibility)

        BillingClient.clearPurchasesForTest()
        // Both the recorded purchase and the stored ADS_REMOVED flag are cleared, so neither can
        // keep ads removed for the next launch.
        prefs.edit().putBoolean("ADS_REMOVED", false).commit()
        val b = launch()
        assertFalse(app.adsRemoved)
        assertEquals(View.VISIBLE, b.findViewById<View>(R.id.book_launch_ad_banner).visibility)
        b.onBackPressed()
        // "Stay" keeps the activity open; a second back press shows the same question and "Exit"
        // finishes it.
        shownDialog()!!.findViewById<View>(R.id.dialog_exit_stay).performClick()
        assertFalse(b.isFinishing)
        b.onBackPressed()
        assertTrue(dialogTexts().contains("Do you want to close the app?"))
        shownDialog()!!.findViewById<View>(R.id.dialog_exit_exit).performClick()
        assertTrue(b.isFinishing)
    }

    /**
     * Only the first launch schedules an alarm: the second activity's AlarmManager shadow has
     * none, the first's has exactly one repeating every hour. Its PendingIntent targets
     * NotificationReceiver; calling onReceive directly posts one notification whose content intent
     * reopens LaunchActivity, and with no last read stored that launch shows the "No last read
     * page" message.
     */
    @Test
    fun firstRunSetsReminderOnceWhichOpensLastReadAndStoresToken() {
        quiet()
        val a = launch()
        assertEquals(FirebaseMessaging.getInstance().token.result, app.FCMDeviceToken)
        assertTrue(shadowOf(launch().getSystemService(AlarmManager::class.java)).scheduledAlarms.isEmpty())
        val alarm = shadowOf(a.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        assertEquals(AlarmManager.INTERVAL_HOUR, alarm.intervalMs)
        val fire = shadowOf(alarm.operation).savedIntent
        fire.isFor<NotificationReceiver>()
        NotificationReceiver().onReceive(app, fire)
        val note = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        val open = shadowOf(note.contentIntent).savedIntent
        open.isFor<LaunchActivity>()
        launch(intent = open)
        assertTrue(dialogTexts().contains("No last read page"))
    }

    /**
     * A stored bookmark string leads to the reset notice on the next launch; after OK, a further
     * launch shows no dialog.
     */
    @Test
    fun bookmarkResetNoticeShownOnce() {
        quiet()
        prefs.edit().putString("PrefBookmarks", "8001~1~Early India~1~The Indus Valley Civilisation~0~0~2~0~false~Text").commit()
        launch()
        assertTrue(dialogTexts().containsAll(listOf("Sorry", app.getString(R.string.bookmark_reset_user_text))))
        clickInDialog("OK")
        launch()
        assertNull(shownDialog())
    }
}

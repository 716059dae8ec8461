/*
 * Drives a paged reader screen: it restores the book position and reading style from intent extras
 * or saved preferences, builds a RenderingEngine from screen and font metrics, and shows one page
 * at a time in a two-child ViewAnimator. Swipes and taps move the pageId, chapterId and sectionId
 * cursor across page, chapter and section boundaries, and the navigation drawer is kept in step
 * with that cursor. Chapter display goes through a loading view, and then through showAd, which
 * may place an interstitial ad before displayPageContent puts the page on screen. The position and
 * style are written back to shared preferences, both as "LastRead" keys and as one entry in a
 * "~~"-separated shelf string. A billing client can mark ads as removed, and that stops the ad
 * path.
 */
package com.sylanix.apps.en.world.history

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Intent
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.DisplayMetrics
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewAnimator
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.firebase.analytics.FirebaseAnalytics
import com.sylanix.apps.en.world.history.data.BookMeta
import com.sylanix.apps.en.world.history.dialog.ReadSettingsDialog
import com.sylanix.apps.en.world.history.dialog.TourDialog
import com.sylanix.apps.en.world.history.reader.data.ChapterVO
import com.sylanix.apps.en.world.history.reader.utils.RenderingEngine
import com.sylanix.apps.en.world.history.view.NavMenuAdapter
import com.sylanix.apps.en.world.history.view.PaperView
import java.io.File
import java.io.FileInputStream
import kotlin.math.abs

/**
 * Activity that owns the whole reading session; most state lives in mutable fields shared by the
 * touch, menu, ad and billing callbacks, all of which run on the main thread.
 */
class BookReaderActivity : AppCompatActivity() {
    
    /**
     * Brightness value taken from the settings dialog; 0 means it has not yet been read from the
     * system setting, so the first opening of the tools dialog reads it.
     */
    private var brightnessProgress = 0
    /**
     * Swipe distance in pixels above which a gesture turns the page; set to 17% of screenWidth in
     * setDisplayMetrics.
     */
    private var scrollThreshold = 0f
    /**
     * Movement in pixels below which a gesture counts as a tap that toggles the menu; set to 4% of
     * screenWidth.
     */
    private var touchThreshold = 0f
    /**
     * True means landscape; it is persisted as "LastReadOrientation" and passed as the
     * "ScreenOrientation" extra.
     */
    private var currentOrientation = false
    
    lateinit var paint: Paint
    private lateinit var engine: RenderingEngine
    
    private var isMenuShown = false
    /**
     * While true, the first display keeps the pageId restored from the intent or preferences
     * instead of resetting it; the flag is cleared after the first display.
     */
    private var isPageInitiatedFromIntent = false
    /**
     * Set when stepping back into a previous chapter, so that the next display opens at that
     * chapter's last page instead of page 0.
     */
    private var isSetCurrentPageToLastPage = false
    private var currentFontSize = 0
    private var currentFontFace = 0
    private var currentBackground = 0
    var physicalFontSize = 0f
    /**
     * X coordinate of the last ACTION_DOWN; handleTouchEvent uses it both for the swipe delta and
     * for deciding which half of the page was tapped.
     */
    private var mDownX = 1f
    /**
     * sectionId and chapterId are 1-based (the code indexes with id - 1), while pageId is a
     * 0-based index into chapter.pages.
     */
    var sectionId = 1
    var chapterId = 1
    private var pageId = 0
    var bookId = 0
    
    lateinit var app: ReaderApplication
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    private var settingDialog: ReadSettingsDialog? = null
    
    var bookMeta: BookMeta? = null
    var chapter: ChapterVO? = null
    lateinit var billingClient: BillingClient
    /**
     * True from the moment an interstitial load is started until its load callback fires;
     * handleFirstTimeLoading waits on it.
     */
    private var adLoadingInProgress = false
    private var interstitialAd: InterstitialAd? = null
    private var adTimerHandler: Handler? = null
    private var adTimerRunnable: Runnable? = null
    var firstPageLoaded = false
    private var isLoadingLayout = false
    /**
     * Together with adLoadingInProgress, this gates the first display of a page in
     * handleFirstTimeLoading.
     */
    var pageLoaded = false
    
    var navMenuAdapter: NavMenuAdapter? = null
    /**
     * Group index of the drawer section that is currently expanded; -1 before any section has been
     * expanded.
     */
    var lastExpandedPosition = -1
    
    var screenHeight = 0f
    var screenWidth = 0f
    var lineSpacing = 0f
    var titleFontSize = 0f
    var headerFontSize = 0f
    var pageHeadingFontSize = 0f
    
    /**
     * Set true when an ad load starts and false once showAd runs.
     */
    var adTimerOver = true
    
    /**
     * Restores the reading state, sizes the screen, wires the swipe handler, starts billing and
     * ads, and then either starts reading or shows the gesture tour first.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_book_reader)

        app = application as ReaderApplication
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        
        paint = Paint().also { it.isAntiAlias = true }
        
        val sharedPref = this.getSharedPreferences("sylanix.reader.pref", MODE_PRIVATE)
        // Each extra falls back to the last saved value, so a plain launch without extras resumes
        // the previous session; a missing book id resolves to -1.
        bookId = intent.getIntExtra("BookId", sharedPref.getInt("LastReadBookId", -1))
        sectionId = intent.getIntExtra("SectionId", sharedPref.getInt("LastReadSectionId", 1))
        chapterId = intent.getIntExtra("ChapterId", sharedPref.getInt("LastReadChapterId", 1))
        pageId = intent.getIntExtra("PageId", sharedPref.getInt("LastReadPageId", 0))
        currentBackground = intent.getIntExtra("BackgroundId", sharedPref.getInt("LastReadBackground", 1))
        currentFontSize = intent.getIntExtra("FontSize", sharedPref.getInt("LastReadFontSize", 2))
        currentFontFace = intent.getIntExtra("FontFace", sharedPref.getInt("LastReadFontFace", 0))
        currentOrientation = intent.getBooleanExtra("ScreenOrientation", sharedPref.getBoolean("LastReadOrientation", false))
        // Saving right away makes the preferences and the shelf reflect the book that was just
        // opened, even before any page is shown.
        savePagePreferences()

        // Must run before initPage, because the engine width and the swipe thresholds come from
        // the screen size set here.
        setDisplayMetrics()
        isMenuShown = false
        isSetCurrentPageToLastPage = false
        isPageInitiatedFromIntent = true

        findViewById<DrawerLayout>(R.id.drawerLayout).addDrawerListener(
                ActionBarDrawerToggle(this, findViewById<DrawerLayout>(R.id.drawerLayout), R.string.app_name, R.string.app_name )
        )
        
        // The listener returns true so that the animator receives the whole gesture; only the
        // start X and the end X matter, and their difference is the swipe.
        findViewById<ViewAnimator>(R.id.book_reader_page_animator).setOnTouchListener{ _, event ->
            when (event.action and MotionEvent.ACTION_MASK) {
                MotionEvent.ACTION_DOWN -> { mDownX = event.x }

                // Positive when the finger moved left; for example, down at 900 and up at 300
                // gives 600.
                MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> { handleTouchEvent(mDownX - event.x) }
            }
            true
        }
        
        // Billing, ad loading and the ad refresh timer exist only while ads are not removed;
        // otherwise adTimerHandler and adTimerRunnable stay null.
        if (!app.adsRemoved) {
            prepareBilling()
            prepareAds()
            adTimerHandler = Handler(Looper.getMainLooper())
            // After showAd schedules it, this either stops once ads have been removed in the
            // meantime or preloads the next interstitial.
            adTimerRunnable = Runnable {
                if (app.adsRemoved) {
                    adTimerOver = false
                    adTimerHandler?.removeCallbacks(adTimerRunnable!!)
                } else {
                    prepareAds()
                }
            }
        }
    
        // Returning users get the menu slid in and automatically hidden; first-time users see the
        // menu held open under the tour dialog, and the page is only initialised after that dialog
        // finishes.
        if (app.hasUserShownGestureHelp()) {
            showMenu(0, true)
            initPage()
        }
        else {
            app.userHasShownGestureHelp()
            showMenu(0, false)
            TourDialog(this).also {
                it.show()
                it.setDialog {
                    hideMenu(1)
                    initPage()
                }
            }
        }
    }

    override fun onBackPressed() {
        // Back is ignored while the loading view is shown, so the activity cannot be left in the
        // middle of a chapter load.
        if(!isLoadingLayout) {
            interstitialAd = null
            savePagePreferences()
            super.onBackPressed()
        }
    }
    
    override fun onPause() {
        savePagePreferences()
        super.onPause()
    }

    override fun onDestroy() {
        // The ad timer and the billing connection hold this activity, so they end with it.
        adTimerRunnable?.let { adTimerHandler?.removeCallbacks(it) }
        if (::billingClient.isInitialized) billingClient.endConnection()
        super.onDestroy()
    }

    /**
     * Order matters: font metrics and typeface must be set before the engine is built, and the
     * engine must exist before the chapter is initialised and before setReaderMode colours it.
     */
    private fun initPage() {
        setFontMetrics()
        setFontFace()
        prepareNavDrawer()
        bookMeta = app.loadBookMeta(bookId)
        initialiseEngine()
        initializeChapter()
    }
    
    private fun initialiseEngine() {
        // The text area is 94% of screenWidth with a 2% offset; for example, 1080 px gives a width
        // of 1015.2 and an offset of 21.6.
        engine = RenderingEngine(paint, lineSpacing, titleFontSize, headerFontSize, physicalFontSize, pageHeadingFontSize, screenWidth * 0.94f, Color.BLACK, Color.GRAY, screenWidth * 0.02f, 0f, true)
        // Both animator children share the same engine, so a colour or font change applies to
        // whichever page is displayed.
        findViewById<PaperView>(R.id.book_reader_left_page).setEngine(engine)
        findViewById<PaperView>(R.id.book_reader_right_page).setEngine(engine)
        setReaderMode()
    }

    /**
     * Posts the chapter load to the UI thread; page navigation calls this after it changes
     * chapterId or sectionId.
     */
    fun initializeChapter() {
        runOnUiThread(InitializeChapterRunnable(this))
    }
    
    /**
     * Posted rather than run inline, so the drawer is set up after the current message completes.
     */
    private fun prepareNavDrawer() = Handler(Looper.getMainLooper()).post(NavDrawerSetup(this))
    
    /**
     * Attaches the click handlers for the drawer items and the top menu bar.
     */
    fun prepareMenus() {
        // This book id swaps the font-download entry for the course-image entry.
        if(bookId == 8001) {
            findViewById<TextView>(R.id.navMenuDownloadFonts).visibility = View.GONE
            findViewById<TextView>(R.id.navDownloadCourseImages).visibility = View.VISIBLE
        }
    
        val rateNow = RateNowAction(this)
        val mailNow = MailNowAction(this)
        val moreApps = MoreAppsAction(this)
        val helpUs = HelpUsClickListener(this, rateNow, mailNow, moreApps)
        findViewById<ImageView>(R.id.book_reader_menu_nav_drawer).setOnClickListener {
            // The drawer icon toggles the left drawer open or closed.
            if(findViewById<DrawerLayout>(R.id.drawerLayout).isDrawerOpen(Gravity.LEFT)) findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawers()
            else findViewById<DrawerLayout>(R.id.drawerLayout).openDrawer(Gravity.LEFT)
        }
        findViewById<TextView>(R.id.navMenuHelp).setOnClickListener(helpUs)
        findViewById<TextView>(R.id.navMenuReset).setOnClickListener { resetSettings() }
        findViewById<TextView>(R.id.navMenuLastRead).setOnClickListener { openLastReadPage() }
        findViewById<TextView>(R.id.navMenuBookmark).setOnClickListener { startActivity(Intent(this, BookmarkActivity::class.java)) }
        findViewById<TextView>(R.id.navMenuDownloadFonts).setOnClickListener {
            // Font download has no failure or success callback.
            downloadAssets("https://assets.example/books/aesthetics/fonts.zip", "fonts.zip", "", 143360, null) }
        findViewById<TextView>(R.id.navDownloadCourseImages).setOnClickListener {
            val mainIntent = Intent(this, LaunchActivity::class.java)
            // CLEAR_TOP returns to an existing launch activity instead of stacking a new one above
            // the reader.
            mainIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            mainIntent.putExtra("DOWNLOAD_IMAGES", true)
            startActivity(mainIntent)
        }
        findViewById<TextView>(R.id.navMenuDownloadThemes).setOnClickListener {
            downloadAssets("https://assets.example/books/aesthetics/bg.zip", "bg.zip", "", 1730000, null) }
        findViewById<ImageView>(R.id.navMenuHome).setOnClickListener {
            val mainIntent = Intent(this, LaunchActivity::class.java)
            mainIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(mainIntent)
        }
        findViewById<ImageView>(R.id.navMenuRating).setOnClickListener { rateNow() }
        findViewById<ImageView>(R.id.navMenuMail).setOnClickListener { mailNow() }
        findViewById<ImageView>(R.id.navMenuFacebook).setOnClickListener {
            var facebookUrl = "https://www.facebook.com/examplepage"
            // When the named app is installed and enabled, the page is opened through that app's
            // URI scheme; when the package is not found, the web address is used.
            if (try { packageManager.getApplicationInfo("com.facebook.katana", 0).enabled } catch (e: PackageManager.NameNotFoundException) { false }) {
                facebookUrl = "fb://facewebmodal/f?href=$facebookUrl"
            }
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(facebookUrl)))
        }
        findViewById<ImageView>(R.id.navMenuMoreApps).setOnClickListener { moreApps() }
    
        findViewById<ImageView>(R.id.book_reader_menu_search).setOnClickListener(SearchClickListener(this))
        findViewById<ImageView>(R.id.book_reader_menu_bookmark).setOnClickListener { hideMenu(0); bookmarkPage() }
        findViewById<ImageView>(R.id.book_reader_menu_rotate).setOnClickListener {
            hideMenu(0)
            // Toggles the orientation: it becomes true (landscape) unless landscape is the current
            // request.
            currentOrientation = requestedOrientation != SCREEN_ORIENTATION_LANDSCAPE
            setScreenOrientation()
        }
        findViewById<ImageView>(R.id.book_reader_menu_tools).setOnClickListener { hideMenu(0); displayReadingToolsUI() }
    }
    
    /**
     * Slides the menu bar to its resting position and leaves fullscreen so the status bar shows
     * with it; with autoHide, the bar slides away again 750 ms after the 250 ms slide ends.
     */
    private fun showMenu(delay: Long, autoHide: Boolean) {
        window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
        window.clearFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN)

        val animator = ObjectAnimator.ofFloat(findViewById<LinearLayout>(R.id.book_reader_menu_bar), "translationY", 0f)
        animator.startDelay = delay
        animator.duration = 250
        animator.start()
        
        // Adding the listener after start still receives the end event, because the animation
        // starts after startDelay on a later frame.
        animator.addListener(object: Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator?) {}
            override fun onAnimationEnd(animation: Animator?) { if(autoHide) hideMenu(750) }
            override fun onAnimationCancel(animation: Animator?) {}
            override fun onAnimationRepeat(animation: Animator?) {}
        })
    
        isMenuShown = true
    }

    /**
     * Slides the bar up by its own height so it sits fully above the screen, then returns the
     * window to fullscreen.
     */
    fun hideMenu(delay: Long) {
        val animator = ObjectAnimator.ofFloat(findViewById<LinearLayout>(R.id.book_reader_menu_bar), "translationY", -findViewById<LinearLayout>(R.id.book_reader_menu_bar).height.toFloat())
        animator.startDelay = delay
        animator.duration = 250
        animator.start()

        isMenuShown = false

        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        window.clearFlags( WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
    }

    /**
     * Hides the page animator behind the loading layout; isLoadingLayout also blocks the back
     * button until the page is displayed.
     */
    fun showLoadingView() {
        runOnUiThread {
            isLoadingLayout = true
            findViewById<ViewAnimator>(R.id.book_reader_page_animator).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.book_reader_loading_layout).visibility = View.VISIBLE
        }
    }

    private fun hideLoadingView() {
        runOnUiThread {
            isLoadingLayout = false
            findViewById<ViewAnimator>(R.id.book_reader_page_animator).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.book_reader_loading_layout).visibility = View.GONE
        }
    }
    
    /**
     * Measures the display and applies the saved orientation; in landscape the measured width and
     * height are swapped before they are stored.
     */
    private fun setDisplayMetrics() {
        val displayMetrics = DisplayMetrics()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { display?.getRealMetrics(displayMetrics) }
        else { this.windowManager.defaultDisplay.getMetrics(displayMetrics) }
        
        // The intent extra overrides the preference value already loaded into currentOrientation.
        currentOrientation = intent.getBooleanExtra("ScreenOrientation", currentOrientation)
        if (currentOrientation) {
            requestedOrientation = SCREEN_ORIENTATION_LANDSCAPE
            screenHeight = displayMetrics.widthPixels.toFloat()
            screenWidth = displayMetrics.heightPixels.toFloat()
        } else {
            requestedOrientation = SCREEN_ORIENTATION_PORTRAIT
            screenHeight = displayMetrics.heightPixels.toFloat()
            screenWidth = displayMetrics.widthPixels.toFloat()
        }
    
        // Example: with screenWidth 1080, a swipe must exceed 183.6 px to turn the page, and a
        // movement under 43.2 px counts as a tap.
        scrollThreshold = screenWidth * 0.17f
        touchThreshold = screenWidth * 0.04f
    }

    /**
     * Size index 0 to 4 picks a dp value from string resources; any other index falls back to
     * medium. The dp value is converted to pixels and the other sizes are scaled from it.
     */
    private fun setFontMetrics() {
        val fontSize = when(currentFontSize){
            0-> resources.getString(R.string.font_size_vsmall).toFloat()
            1-> resources.getString(R.string.font_size_small).toFloat()
            2-> resources.getString(R.string.font_size_medium).toFloat()
            3-> resources.getString(R.string.font_size_large).toFloat()
            4-> resources.getString(R.string.font_size_xlarge).toFloat()
            else-> resources.getString(R.string.font_size_medium).toFloat()
        }
        // Example: a resource value of 20 at density 2.0 gives 40 px, so line spacing becomes
        // 26.4, the title 60, the header 50 and the page heading 30.
        physicalFontSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, fontSize, resources.displayMetrics)
        lineSpacing = physicalFontSize * 0.66f
        titleFontSize = physicalFontSize * 1.50f
        headerFontSize = physicalFontSize * 1.25f
        pageHeadingFontSize = physicalFontSize * 0.75f
    }

    private fun setFontFace() {
        // Index values other than 0, 1 or 2 leave the current typeface unchanged.
        when(currentFontFace) {
            0 -> { paint.typeface = Typeface.DEFAULT }
            1 -> { paint.typeface = Typeface.SERIF }
            2 -> { paint.typeface = Typeface.SANS_SERIF }
        }
    }
    
    private fun refreshViews() {
        findViewById<PaperView>(R.id.book_reader_left_page).invalidate()
        findViewById<PaperView>(R.id.book_reader_right_page).invalidate()
    }
    
    /**
     * Loads pages[pageId] into the given view and passes the 1-based number and the total for the
     * page label; pageId must be within the chapter's page range.
     */
    private fun setPage(page: PaperView) {
        chapter?.let { vo ->
            page.setTotalPages(vo.pages.size)
            page.setPageIndex(pageId + 1)
            page.setPage(vo.pages[pageId])
        }
    }
    
    /**
     * Maps the saved background index 0 to 6 onto a layout without redrawing, because the engine
     * has just been rebuilt; other indexes apply no layout.
     */
    private fun setReaderMode() {
        when(currentBackground) {
            0 -> { setLayout(PageLayout.Day, false) }
            1 -> { setLayout(PageLayout.Night, false) }
            2 -> { setLayout(PageLayout.Sepia, false) }
            3 -> { setLayout(PageLayout.DarkGrey, false) }
            4 -> { setLayout(PageLayout.LiteGrey, false) }
            5 -> { setLayout(PageLayout.Green, false) }
            6 -> { setLayout(PageLayout.ClassicPaper, false) }
        }
    }
    
    /**
     * Applies the background and the text colours for one layout, downloading the image first for
     * image-backed layouts.
     */
    private fun setLayout(layout: PageLayout, refreshViews: Boolean) {
        // Empties the graphicElements of every page in the loaded chapter before the colours
        // change.
        chapter?.pages?.also { pages -> pages.forEach { page -> page.graphicElements.clear() }}
        
        when (layout) {
            PageLayout.Day -> {
                findViewById<RelativeLayout>(R.id.book_reader_page_root_layout).setBackgroundColor(Color.WHITE)
                findViewById<RelativeLayout>(R.id.book_reader_loading_layout).setBackgroundColor(Color.WHITE)
                findViewById<TextView>(R.id.book_reader_loading_text).setTextColor(Color.BLACK)
                engine.setFontColor(Color.BLACK, Color.GRAY)
            }
            PageLayout.Night -> {
                findViewById<RelativeLayout>(R.id.book_reader_page_root_layout).setBackgroundColor(Color.BLACK)
                findViewById<RelativeLayout>(R.id.book_reader_loading_layout).setBackgroundColor(Color.BLACK)
                findViewById<TextView>(R.id.book_reader_loading_text).setTextColor(Color.WHITE)
                engine.setFontColor(Color.WHITE, Color.GRAY)
            }
            PageLayout.Sepia -> {
                findViewById<RelativeLayout>(R.id.book_reader_page_root_layout).setBackgroundColor(Color.argb(255, 233, 216, 188))
                findViewById<RelativeLayout>(R.id.book_reader_loading_layout).setBackgroundColor(Color.argb(255, 233, 216, 188))
                findViewById<TextView>(R.id.book_reader_loading_text).setTextColor(Color.argb(255, 89, 65, 43))
                engine.setFontColor(Color.argb(255, 89, 65, 43), Color.BLACK)
            }
            PageLayout.DarkGrey -> {
                val localAssetDirectory = filesDir.absolutePath
                // When the background image is not in the files directory, the settings dialog is
                // closed and the zip is fetched. On failure the reader falls back to Day and
                // records it as the current background; on success this method runs again and now
                // finds the file.
                if(!app.hasLocalAssetFile(localAssetDirectory, "bg_dark_grey.png")) {
                    settingDialog?.dismiss()
                    downloadAssets("https://assets.example/books/aesthetics/bg_dark_grey.zip",
                        "bg_dark_grey.zip", "", 405504, { currentBackground = PageLayout.Day.value; setLayout(PageLayout.Day, true) },
                        { setLayout(PageLayout.DarkGrey, true)}) }
                else {
                    findViewById<RelativeLayout>(R.id.book_reader_page_root_layout).background = getBgDrawable("bg_dark_grey.png")
                    findViewById<RelativeLayout>(R.id.book_reader_loading_layout).background = getBgDrawable("bg_dark_grey.png") }
                // The text colours are applied right away, even while the background image is
                // still downloading.
                findViewById<TextView>(R.id.book_reader_loading_text).setTextColor(Color.argb(255, 113, 110, 106))
                engine.setFontColor(Color.argb(255, 149, 147, 143), Color.argb(255, 113, 110, 106))
            }
            PageLayout.LiteGrey -> {
                val localAssetDirectory = filesDir.absolutePath
                if(!app.hasLocalAssetFile(localAssetDirectory, "bg_lite_grey.png")) {
                    settingDialog?.dismiss()
                    downloadAssets("https://assets.example/books/aesthetics/bg_lite_grey.zip",
                        "bg_lite_grey.zip", "", 567296, { currentBackground = PageLayout.Day.value; setLayout(PageLayout.Day, true) },
                        { setLayout(PageLayout.LiteGrey, true)}) }
                else {
                    findViewById<RelativeLayout>(R.id.book_reader_page_root_layout).background = getBgDrawable("bg_lite_grey.png")
                    findViewById<RelativeLayout>(R.id.book_reader_loading_layout).background = getBgDrawable("bg_lite_grey.png") }

                findViewById<TextView>(R.id.book_reader_loading_text).setTextColor(Color.argb(255, 119, 113, 105))
                engine.setFontColor(Color.argb(255, 53, 47, 39), Color.argb(255, 119, 113, 105))
            }
            PageLayout.Green -> {
                val localAssetDirectory = filesDir.absolutePath
                if(!app.hasLocalAssetFile(localAssetDirectory, "bg_green.png")) {
                    settingDialog?.dismiss()
                    downloadAssets("https://assets.example/books/aesthetics/bg_green.zip",
                        "bg_green.zip", "", 332800, { currentBackground = PageLayout.Day.value; setLayout(PageLayout.Day, true) },
                        { setLayout(PageLayout.Green, true)}) }
                else {
                    findViewById<RelativeLayout>(R.id.book_reader_page_root_layout).background = getBgDrawable("bg_green.png")
                    findViewById<RelativeLayout>(R.id.book_reader_loading_layout).background = getBgDrawable("bg_green.png") }

                findViewById<TextView>(R.id.book_reader_loading_text).setTextColor(Color.argb(255, 122, 135, 122))
                engine.setFontColor(Color.argb(255, 44, 42, 44), Color.argb(255, 122, 135, 122))
            }
            PageLayout.ClassicPaper -> {
                val localAssetDirectory = filesDir.absolutePath
                if(!app.hasLocalAssetFile(localAssetDirectory, "bg_sepia.png")) {
                    settingDialog?.dismiss()
                    downloadAssets("https://assets.example/books/aesthetics/bg_sepia.zip",
                        "bg_sepia.zip", "", 419840, { currentBackground = PageLayout.Day.value; setLayout(PageLayout.Day, true) },
                        { setLayout(PageLayout.ClassicPaper, true)}) }
                else {
                    findViewById<RelativeLayout>(R.id.book_reader_page_root_layout).background = getBgDrawable("bg_sepia.png")
                    findViewById<RelativeLayout>(R.id.book_reader_loading_layout).background = getBgDrawable("bg_sepia.png") }

                findViewById<TextView>(R.id.book_reader_loading_text).setTextColor(Color.argb(255, 69, 55, 50))
                engine.setFontColor(Color.argb(255, 69, 55, 50), Color.argb(255, 118, 108, 93))
            }
        }
        if(refreshViews) refreshViews()
    }

    /**
     * Reads an image from the app files directory; any error is logged and gives null, which
     * leaves the layout with no background.
     */
    private fun getBgDrawable(imgName: String): Drawable? {
        try { return FileInputStream(File(filesDir.absolutePath + "/" + imgName)).use { Drawable.createFromStream(it, null) } }
        catch (e: Exception) { Log.e("WHILOGS", "Exception while loading the background drawable", e) }
        return null
    }

    /**
     * Shows the current chapter's page in the left view and switches the animator back to it,
     * resetting pageId first unless this is the first display.
     */
    private fun setPageToPaperView() {
        chapter?.let { vo ->
            if(!isPageInitiatedFromIntent) {
                if(isSetCurrentPageToLastPage) {
                    pageId = vo.pages.size - 1
                    isSetCurrentPageToLastPage = false
                }
                else pageId = 0
            }

            val page = findViewById<PaperView>(R.id.book_reader_left_page) // the left page is always displayed by default
            setPage(page)

            // With two children, (1 + 1) % 2 = 0, so this always returns the animator to the left
            // page.
            if(findViewById<ViewAnimator>(R.id.book_reader_page_animator).displayedChild != 0) {
                findViewById<ViewAnimator>(R.id.book_reader_page_animator).displayedChild = (findViewById<ViewAnimator>(R.id.book_reader_page_animator).displayedChild + 1) % 2 }

            refreshViews()
        }
        if(isPageInitiatedFromIntent) isPageInitiatedFromIntent = false
    }
    
    /**
     * Turns the horizontal movement of a gesture into navigation, using the thresholds from
     * setDisplayMetrics.
     */
    private fun handleTouchEvent(diffInXSwipe: Float) {
        // A long swipe turns the page: a positive delta (finger moved left) goes forward and a
        // negative one goes back.
        if (abs(diffInXSwipe) > scrollThreshold) {
            if (diffInXSwipe > 0) rightClicked()
            else leftClicked()
        }
        else if (abs(diffInXSwipe) < touchThreshold) {
            // A tap toggles the menu bar, but only while the drawer is closed, so a tap that
            // closes the drawer does not also open the menu.
            if(!findViewById<DrawerLayout>(R.id.drawerLayout).isDrawerOpen(Gravity.LEFT)) {
                if(isMenuShown) hideMenu(0)
                else showMenu(0, false)
            }
        }
        else mDownX.let { if(it <= findViewById<ViewAnimator>(R.id.book_reader_page_animator).width * 0.50f) leftClicked() else rightClicked() }
    }
    
    /**
     * Moves forward one page, or into the next chapter or section when the chapter has no further
     * pages.
     */
    private fun rightClicked() {
        if(isMenuShown) hideMenu(0)
        
        chapter?.let { vo ->
            bookMeta?.let { meta ->
                if (pageId < vo.pages.size - 1) {
                    pageId += 1
    
                    // The next page is loaded into the hidden child before it is shown: if child 0
                    // is displayed, it fills child 1 and displays it.
                    val pageNo = (findViewById<ViewAnimator>(R.id.book_reader_page_animator).displayedChild + 1) % 2
                    setPage(findViewById<ViewAnimator>(R.id.book_reader_page_animator).getChildAt(pageNo) as PaperView)
                    findViewById<ViewAnimator>(R.id.book_reader_page_animator).inAnimation = AnimationUtils.loadAnimation(this, R.anim.push_left_in)
                    findViewById<ViewAnimator>(R.id.book_reader_page_animator).outAnimation = AnimationUtils.loadAnimation(this, R.anim.push_left_out)
                    findViewById<ViewAnimator>(R.id.book_reader_page_animator).displayedChild = pageNo
                }
                else {
                    // End of the book means the last chapter of the last section, both counted
                    // 1-based against the book metadata.
                    if(sectionId == meta.sections.size && chapterId == meta.sections[sectionId - 1].chapters.size) Toast.makeText(this, "You are at end of the book", Toast.LENGTH_SHORT).show()
                    else {
                        // Moving to the next chapter or section resets pageId to 0 and updates the
                        // drawer so that only the current section's group is expanded and
                        // highlighted.
                        if (chapterId < meta.sections[sectionId - 1].chapters.size) {
                            chapterId += 1
                            pageId = 0
    
                            initializeChapter()
                            findViewById<ExpandableListView>(R.id.book_reader_nav_drawer_list).collapseGroup(lastExpandedPosition)
                            findViewById<ExpandableListView>(R.id.book_reader_nav_drawer_list).expandGroup(sectionId - 1)
                            highlightNavMenu()
                        } else {
                            sectionId += 1
                            chapterId = 1
                            pageId = 0
    
                            initializeChapter()
                            findViewById<ExpandableListView>(R.id.book_reader_nav_drawer_list).collapseGroup(lastExpandedPosition)
                            findViewById<ExpandableListView>(R.id.book_reader_nav_drawer_list).expandGroup(sectionId - 1)
                            highlightNavMenu()
                        }
                    }
                }
            }
        }
    }

    /**
     * Mirror of rightClicked for going back, with right-push animations.
     */
    private fun leftClicked() {
        if(isMenuShown) hideMenu(0)

        if (chapter != null && bookMeta != null) {
            if (pageId > 0) {
                pageId -= 1
    
                val pageNo = (findViewById<ViewAnimator>(R.id.book_reader_page_animator).displayedChild + 1) % 2
                setPage(findViewById<ViewAnimator>(R.id.book_reader_page_animator).getChildAt(pageNo) as PaperView)
                findViewById<ViewAnimator>(R.id.book_reader_page_animator).inAnimation = AnimationUtils.loadAnimation(this, R.anim.push_right_in)
                findViewById<ViewAnimator>(R.id.book_reader_page_animator).outAnimation = AnimationUtils.loadAnimation(this, R.anim.push_right_out)
                findViewById<ViewAnimator>(R.id.book_reader_page_animator).displayedChild = pageNo
            } else {
                if(sectionId == 1 && chapterId == 1) Toast.makeText(this, "You are at beginning of the book", Toast.LENGTH_SHORT).show()
                else {
                    // From the first chapter of a section, it steps to the last chapter of the
                    // previous section; isSetCurrentPageToLastPage makes the display open that
                    // chapter at its last page.
                    if(chapterId == 1) {
                        sectionId -= 1
                        chapterId = bookMeta!!.sections[sectionId - 1].chapters.size
                        pageId = 0
                        isSetCurrentPageToLastPage = true
        
                        initializeChapter()
                        findViewById<ExpandableListView>(R.id.book_reader_nav_drawer_list).collapseGroup(lastExpandedPosition)
                        findViewById<ExpandableListView>(R.id.book_reader_nav_drawer_list).expandGroup(sectionId - 1)
                        highlightNavMenu()
                    }
                    else {
                        chapterId -= 1
                        pageId = 0
                        isSetCurrentPageToLastPage = true
        
                        initializeChapter()
                        highlightNavMenu()
                    }
                }
            }
        }
    }
    
    /**
     * Passes the current position to the drawer adapter and redraws the list so the current
     * chapter is highlighted.
     */
    private fun highlightNavMenu() {
        navMenuAdapter?.setSectionId(sectionId)
        navMenuAdapter?.setChapterId(chapterId)
        navMenuAdapter?.notifyDataSetChanged()
    }
    
    private fun resetSettings() {
        runOnUiThread(ResetSettingsPrompt(this))
    }
    
    /**
     * Restarts the reader with the saved position and style; CLEAR_TOP replaces this reader
     * instead of stacking a second one. If a saved position is missing, the current one is used.
     */
    fun openLastReadPage() {
        runOnUiThread {
            val intent = Intent(this, BookReaderActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            val sharedPref = this.getSharedPreferences("sylanix.reader.pref", MODE_PRIVATE)
            intent.putExtra("BookId", sharedPref.getInt("LastReadBookId", bookId))
            intent.putExtra("SectionId", sharedPref.getInt("LastReadSectionId", sectionId))
            intent.putExtra("ChapterId", sharedPref.getInt("LastReadChapterId", chapterId))
            intent.putExtra("PageId", sharedPref.getInt("LastReadPageId", pageId))
            intent.putExtra("FontSize", sharedPref.getInt("LastReadFontSize", 2))
            intent.putExtra("FontFace", sharedPref.getInt("LastReadFontFace", 0))
            intent.putExtra("BackgroundId", sharedPref.getInt("LastReadBackground", 1))
            intent.putExtra("ScreenOrientation", sharedPref.getBoolean("LastReadOrientation", false))
            startActivity(intent)
        }
    }

    /**
     * Writes the position and style to the LastRead keys and updates this book's entry in the
     * shelf string.
     */
    private fun savePagePreferences() {
        val sharedPref = this.getSharedPreferences("sylanix.reader.pref", MODE_PRIVATE)

        // Let's store last reading status
        sharedPref.edit().let {
            it.putInt("LastReadBookId", bookId)
            it.putInt("LastReadSectionId", sectionId)
            it.putInt("LastReadChapterId", chapterId)
            it.putInt("LastReadPageId", pageId)
            it.putInt("LastReadFontSize", currentFontSize)
            it.putInt("LastReadFontFace", currentFontFace)
            it.putInt("LastReadBackground", currentBackground)
            it.putBoolean("LastReadOrientation", currentOrientation)
            it.apply()
        }

        // Let's also store shelf status
        val shelfString = sharedPref.getString("StoreShelfBooks", "")
        // The shelf holds entries separated by "~~", and each entry's fields are separated by "~"
        // with the book id first. For example, with "3~1~2~5~1~2~0~false" stored and bookId 7, the
        // 3 entry is kept and "~~7~…" is appended; with bookId 3, that entry is rewritten in
        // place.
        shelfString?.let { str ->
            val shelf = str.split("~~")
            var isCurrentBookFound = false
            val newShelf = StringBuffer()
            shelf.forEach { s ->
                var book = s
                // Entries whose first field is not an integer are copied through unchanged.
                s.split("~")[0].toIntOrNull()?.let { id ->
                    if(id == bookId) {
                        isCurrentBookFound = true
                        book = "$bookId~$sectionId~$chapterId~$pageId~$currentBackground~$currentFontSize~$currentFontFace~$currentOrientation"
                    }
                }
                // An empty stored string splits into one empty entry, which adds nothing, so the
                // first real entry is written without a leading separator.
                newShelf.append(if (newShelf.isEmpty()) book else "~~$book")
            }
            if(!isCurrentBookFound) {
                val book = "$bookId~$sectionId~$chapterId~$pageId~$currentBackground~$currentFontSize~$currentFontFace~$currentOrientation"
                newShelf.append(if (newShelf.isEmpty()) book else "~~$book")
            }

            sharedPref.edit().let {
                it.putString("StoreShelfBooks", newShelf.toString())
                it.apply()
            }
        }
    }
    
    /**
     * The fail handler runs when the download does not succeed, and the handler runs after it
     * does; both are optional.
     */
    private fun downloadAssets(url: String, destFile: String, action: String, size: Int, failHandler: (() -> Unit)? = null, handler: (() -> Unit)? = null) {
        runOnUiThread(DownloadAssetsRunnable(this, destFile, action, size, handler, failHandler, url))
    }
    
    /**
     * Re-measures the display for the new orientation, then rebuilds the engine and reloads the
     * chapter so that pages are laid out for the new width.
     */
    private fun setScreenOrientation() {
        val displayMetrics = DisplayMetrics()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) display?.getRealMetrics(displayMetrics)
        else windowManager.defaultDisplay.getMetrics(displayMetrics)
        screenHeight = displayMetrics.widthPixels.toFloat()
        screenWidth = displayMetrics.heightPixels.toFloat()
        requestedOrientation = if (!currentOrientation) SCREEN_ORIENTATION_PORTRAIT else SCREEN_ORIENTATION_LANDSCAPE
        
        initialiseEngine()
        initializeChapter()
        hideMenu(0)
    }
    
    /**
     * Stores the current page as a "~"-separated bookmark record and appends it to the
     * "~~"-separated bookmark list.
     */
    private fun bookmarkPage() {
        // The bookmark snippet is every paragraph of the page joined together and cut to 255
        // characters.
        val getFirstLine = {
            var line = ""
            chapter!!.pages[pageId].commands.forEach { cmd->
                if(cmd.type == CommandType.Paragraph) { line += cmd.script }
            }
            if(line.length > 255) line = line.substring(0, 255)
            line
        }
        val item = "$bookId~$sectionId~${bookMeta!!.sections[sectionId - 1].title}~$chapterId~${bookMeta!!.sections[sectionId - 1].chapters[chapterId - 1]}" +
                "~$pageId~$currentBackground~$currentFontSize~$currentFontFace~$currentOrientation~${getFirstLine()}"
    
        val sharedPref = this.getSharedPreferences("sylanix.reader.pref", MODE_PRIVATE)
        val bookmarks = sharedPref.getString("PrefBookmarks", "")!!
        var finalBmarks = bookmarks.trim()
        val bmkList = finalBmarks.split("~~").toMutableList()
        // Once the list has more than ten entries, the new bookmark replaces the eleventh entry
        // instead of being appended, so the stored count stops growing.
        if(bmkList.size > 10) {
            bmkList[10] = item
            finalBmarks = ""
            for(i in bmkList.indices) { finalBmarks += if(i == 0) bmkList[i] else "~~${bmkList[i]}" }
        }
        else { finalBmarks += if(finalBmarks.isNotEmpty()) "~~$item" else item }

        sharedPref.edit().let {
            // Three passes of replacing double spaces with one shrink a run of n spaces to about
            // n/8; a run of 8 spaces becomes a single space (8, 4, 2, 1).
            it.putString("PrefBookmarks", finalBmarks.replace("  ", " ").replace("  ", " ").replace("  ", " "))
            it.apply()
        }

        showMessageDialog(this, "Bookmarks", "The page has been added to your favorites list.")
    }

    /**
     * Opens the settings dialog and wires its callbacks. Font size and face changes log an
     * analytics event and rebuild the engine and chapter from page 0, while background changes
     * only recolour.
     */
    private fun displayReadingToolsUI() {
        // Pagination depends on the font metrics given to the engine, so the old pageId may not
        // exist after a change; it is reset to 0.
        val loadNewFontSize = {
            pageId = 0
            initialiseEngine()
            initializeChapter()
        }
        settingDialog = ReadSettingsDialog(this)
        settingDialog?.also { dialog ->
            dialog.show()
            dialog.setDialog(currentFontSize, currentFontFace, currentBackground)
            dialog.setHandlers({size ->
                currentFontSize = size
                sendFirebaseEvent(firebaseAnalytics,"Font_size_$size")
                setFontMetrics()
                loadNewFontSize()
            }, { face ->
                currentFontFace = face
                sendFirebaseEvent(firebaseAnalytics,"Font_face_$face")
                setFontFace()
                loadNewFontSize()
            }, { background ->
                currentBackground = background
                sendFirebaseEvent(firebaseAnalytics,"Bg_$background")
                // Background indexes that PageLayout.of does not recognise are saved but apply no
                // layout.
                PageLayout.of(background)?.also { newBg -> setLayout(newBg, true) }
            })

            if(brightnessProgress == 0)
                // The system brightness is read only once; if the setting is missing, the value is
                // -1.
                brightnessProgress = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, -1)
            dialog.setBrightness(brightnessProgress, { progress -> brightnessProgress = progress}, { setBrightness() })
        }
    }
    
    /**
     * Applies the chosen brightness to this window only, scaled from 0 to 255 onto 0 to 1; for
     * example, 128 gives about 0.502.
     */
    private fun setBrightness() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(this)) {
                window.attributes = window.attributes.apply { screenBrightness = brightnessProgress / 255.0f }
            } else {
                Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS).also { intent ->
                    intent.data = Uri.parse("package:$packageName")
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(intent)
                }
            }
        }
    }
    
    /**
     * Builds the billing client; each purchased item marks ads as removed, and each purchase that
     * is not yet acknowledged gets acknowledged.
     */
    private fun prepareBilling() {
        billingClient = BillingClient.newBuilder(this)
            .enablePendingPurchases().setListener { billingResult, purchases ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                    for (purchase in purchases) {
                        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                            app.setAdsRemoved()
                            if (!purchase.isAcknowledged) {
                                val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.purchaseToken).build()
                                billingClient.acknowledgePurchase(acknowledgePurchaseParams, AcknowledgePurchaseLogger)
                            }
                        }
                    }
                }
            }.build()
        billingClient.startConnection(BillingSetupListener(this))
    }
    
    /**
     * Looks up the in-app product from the string resource and starts the purchase flow for the
     * first result; nothing happens if the client is not ready or no details come back.
     */
    private fun makePurchase() {
        if(billingClient.isReady) {
            val params = SkuDetailsParams.newBuilder()
                .setSkusList(listOf(resources.getString(R.string.iapp_id))).setType(BillingClient.SkuType.INAPP).build()
            billingClient.querySkuDetailsAsync(params) { billingResult, skuDetailsList ->
                Log.d("WHILOGS", "billingResult: ${billingResult.responseCode}, ${billingResult.debugMessage}")
                skuDetailsList?.let { list ->
                    if (!list.isEmpty()) { showPurchase(list[0])}
                }
            }
        }
    }
    
    private fun showPurchase(skuDetails: SkuDetails) {
        // The details callback may not arrive on the main thread, so the flow is launched on the
        // UI thread.
        runOnUiThread {
            val result = billingClient.launchBillingFlow(this, BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails).build())
            Log.d("WHILOGS", "billingResult: ${result.responseCode}, ${result.debugMessage}")
        }
    }
    
    /**
     * The gate between loading and displaying a page. With no ads, or no loaded ad, the page is
     * shown directly; otherwise the ad is shown and the page appears when the ad closes.
     */
    fun showAd() {
        runOnUiThread {
            adTimerOver = false
            if (app.adsRemoved) displayPageContent()
            else {
                if (interstitialAd != null) {
                    setCallBack()
                    interstitialAd?.show(this)
                } else { displayPageContent() }

                // Restarts the refresh timer at 250000 ms, so the next ad preload runs about 250
                // seconds after the latest display.
                adTimerHandler?.removeCallbacks(adTimerRunnable!!)
                adTimerHandler?.postDelayed(adTimerRunnable!!, 250000L)
            }
        }
    }
    
    /**
     * Links the ad's lifecycle to page display, so that closing the ad or failing to show it still
     * reveals the page.
     */
    private fun setCallBack() {
        interstitialAd?.apply {
            fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    displayPageContent()
                }
                override fun onAdFailedToShowFullScreenContent(adError: AdError) { // Called when ad fails to show.
                    // The failed ad is dropped and the page shows without it.
                    interstitialAd = null
                    adLoadingInProgress = false
                    if (!firstPageLoaded) handleFirstTimeLoading() else displayPageContent()
                }
                override fun onAdShowedFullScreenContent() {
                    // An interstitial is shown only once, so the reference is dropped as soon as
                    // it shows.
                    interstitialAd = null
                }
            }
        }
    }
    
    /**
     * Marks a load as in progress on the UI thread before requesting it, so handleFirstTimeLoading
     * waits for the result.
     */
    private fun prepareAds() {
        runOnUiThread {
            adLoadingInProgress = true
            adTimerOver = true
            prepareAdMob()
        }
    }
    
    /**
     * Both load outcomes clear the in-progress flag and, before the first page, retry the first
     * display, so a failed load does not leave the loading view showing.
     */
    private fun prepareAdMob() {
        val adRequest = AdRequest.Builder().build()
        InterstitialAd.load(this, adIdInterstitial, adRequest, object : InterstitialAdLoadCallback() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                log(adError.message)
                interstitialAd = null
                adLoadingInProgress = false
                if (!firstPageLoaded) handleFirstTimeLoading()
            }
            override fun onAdLoaded(ad: InterstitialAd) {
                log("Ad was loaded.")
                interstitialAd = ad
                adLoadingInProgress = false
                if (!firstPageLoaded) handleFirstTimeLoading()
            }
        })
    }
    
    /**
     * Swaps the loading view for the page and shows the current page. It keeps the restored pageId
     * on the first display and otherwise starts at page 0 or the last page, then marks the first
     * page as loaded.
     */
    fun displayPageContent() {
        runOnUiThread {
            isLoadingLayout = false
            findViewById<ViewAnimator>(R.id.book_reader_page_animator).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.book_reader_loading_layout).visibility = View.GONE

            chapter?.let { vo ->
                if(!isPageInitiatedFromIntent) {
                    if(isSetCurrentPageToLastPage) {
                        pageId = vo.pages.size - 1
                        isSetCurrentPageToLastPage = false
                    }
                    else pageId = 0
                }

                val page = findViewById<PaperView>(R.id.book_reader_left_page) // the left page is always displayed by default
                setPage(page)

                if(findViewById<ViewAnimator>(R.id.book_reader_page_animator).displayedChild != 0) {
                    findViewById<ViewAnimator>(R.id.book_reader_page_animator).displayedChild = (findViewById<ViewAnimator>(R.id.book_reader_page_animator).displayedChild + 1) % 2 }

                refreshViews()
            }
            if(isPageInitiatedFromIntent) isPageInitiatedFromIntent = false
            firstPageLoaded = true
        }
    }
    
    /**
     * The first page is displayed only when the page is loaded and no ad request is pending; each
     * side calls this again when it finishes, so whichever finishes last triggers the display.
     */
    fun handleFirstTimeLoading() {
        if(pageLoaded && !adLoadingInProgress) { showAd() }
    }
}

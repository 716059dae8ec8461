/*
 * Acts as the app's home screen. It loads the store catalogue from a saved copy or the bundled
 * asset and shows one tab per category, then swaps in a newer remote catalogue once the user
 * agrees. onCreate sends notification and shortcut extras on to the promo, HTML, reader, preview
 * and bookmark screens, and runs one-time setup: the hourly notification alarm, messaging topic
 * subscription and the course image download. When ads are not removed, the billing client looks
 * for an owned purchase, and a match calls removeAdsBanner to hide the banner, the exit dialog's
 * native ad and each category fragment's banner. Shared state such as storeData, contentPath,
 * imgsExist and adsRemoved lives on ReaderApplication, which later screens read.
 */
package com.sylanix.apps.en.world.history

import android.Manifest
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.ktx.messaging
import com.sylanix.apps.en.world.history.data.BookData
import com.sylanix.apps.en.world.history.data.CategoryData
import com.sylanix.apps.en.world.history.delegates.LaunchBookDelegate
import com.sylanix.apps.en.world.history.delegates.LaunchPromoDelegate
import com.sylanix.apps.en.world.history.dialog.CustomDialog
import com.sylanix.apps.en.world.history.dialog.ExitDialog
import com.sylanix.apps.en.world.history.dialog.HelpUsDialog
import com.sylanix.apps.en.world.history.dialog.ProgressBarDialog
import com.sylanix.apps.en.world.history.dialog.RateNowDialog
import com.sylanix.apps.en.world.history.dialog.SearchDialog
import com.sylanix.apps.en.world.history.notif.NotificationReceiver
import com.sylanix.apps.en.world.history.util.HTTPManager
import com.sylanix.apps.en.world.history.util.ZipFileDownloader
import com.sylanix.apps.en.world.history.util.ZipFileDownloaderListener
import com.sylanix.apps.en.world.history.view.CategoryFragment

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

import org.json.JSONObject

/**
 * Implements LaunchBookDelegate and LaunchPromoDelegate, so taps on book and promo items arrive
 * through bookClicked and promoClicked at the end of this class.
 */
class LaunchActivity : AppCompatActivity(), LaunchBookDelegate, LaunchPromoDelegate {

    /**
     * Assigned first thing in onCreate. Every other method reads it, so none of them may run
     * before onCreate.
     */
    lateinit var app: ReaderApplication
    /**
     * Request code that onRequestPermissionsResult compares against to recognise the storage
     * permission reply.
     */
    private val permissionDownloadImages = 2
    /**
     * Built only by prepareBilling, which runs only when ads are not removed. onDestroy therefore
     * checks isInitialized before ending the connection.
     */
    lateinit var billingClient: BillingClient
    /**
     * Stays null for users without ads, and onBackPressed then falls back to a plain back press.
     */
    private var exitDialog: ExitDialog? = null
    /**
     * Picks the title of the image download dialog: true gives the "Got Deleted" title, false the
     * normal one.
     */
    private var imgsDeletedManually: Boolean = false
    /**
     * Kept between refreshes so refreshStoreList can detach the previous mediator before attaching
     * a new one.
     */
    private var tabLayoutMediator: TabLayoutMediator? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launch)
        app = application as ReaderApplication

        // Prefers the catalogue that fetchStoreJSON saved in filesDir over the bundled asset. The
        // file is read whole into a string, and use closes the stream even if reading throws.
        val storeContent = (if (app.hasLocalAssetFile(filesDir.absolutePath, "store-en-world.json")) {
            FileInputStream("${filesDir.absolutePath}/store-en-world.json")
        } else {
            assets.open("store-en-world.json")
        }).bufferedReader().use { it.readText() }
        // The post runs updateStore on a later pass of the main loop, after onCreate has finished
        // setting up the toolbar and views.
        Handler(Looper.getMainLooper()).post {
            updateStore(JSONObject(storeContent))
        }

        // Only checks the remote version here. A newer catalogue reaches the pager later, through
        // newStoreFileFound and the user's OK.
        fetchStoreJSON()

        //Setting up the Toolbar        
        findViewById<Toolbar>(R.id.book_launch_toolbar).title = "Home"
        // The same accent colour tints the toolbar title and the overflow icon.
        val iconColor = ContextCompat.getColor(this, R.color.colorAccent)
        findViewById<Toolbar>(R.id.book_launch_toolbar).setTitleTextColor(iconColor)
        // BlendModeColorFilter exists only from API 29, so older devices use the PorterDuff form
        // of setColorFilter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            findViewById<Toolbar>(R.id.book_launch_toolbar).overflowIcon?.colorFilter = BlendModeColorFilter(iconColor, BlendMode.SRC_ATOP)
        } else {
            findViewById<Toolbar>(R.id.book_launch_toolbar).overflowIcon?.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP)
        }
        setSupportActionBar(findViewById<Toolbar>(R.id.book_launch_toolbar))

        // Billing, the exit dialog's native ad and the banner are set up only here. For ad-free
        // users billingClient stays uninitialized and exitDialog stays null.
        if (!app.adsRemoved) {
            prepareBilling()
            prepareNativeAds()

            val adContainerView = findViewById<LinearLayout>(R.id.book_launch_ad_banner)
            showBanner(this, adContainerView)
        }

        val sharedPreferences =
            getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
        // Runs only while the IS_INSTALL_DATE_RECEIVED key is absent from the preferences. The
        // alarm is scheduled in the same step.
        if (!sharedPreferences.contains("IS_INSTALL_DATE_RECEIVED")) {
            app.setAppOpened()
            startNotificationReceiver()
        }

        // The notice shows only to users who have bookmarks, but setBookmarkResetInformed is
        // called either way.
        if (!sharedPreferences.contains("IS_BOOKMARK_RESET_SHOWN")) {
            if (app.getBookmarks().isNotEmpty()) {
                showMessageDialog(this,
                    "Sorry", resources.getString(R.string.bookmark_reset_user_text))
            }
            app.setBookmarkResetInformed()
        }

        receiveDeviceFCMToken()

//      PN - Promotional Notification
        val extras = intent.extras
        // A promo dialog needs a non-empty app id, a connection and non-empty title, description
        // and image URL. For example, a missing app_image_url becomes "" and opens
        // PromotionalActivity instead.
        if (extras != null && extras.containsKey("app_id")) {
            extras.getString("app_id")?.apply {
                val pnAppTitle = extras.getString("app_title") ?: ""
                val pnAppDescription = extras.getString("app_description") ?: ""
                val pnAppImageUrl = extras.getString("app_image_url") ?: ""
                if (isNotEmpty() && app.isDeviceOnline() && pnAppTitle.isNotEmpty() && pnAppDescription.isNotEmpty() && pnAppImageUrl.isNotEmpty()) {
                    showPromoDialog(this@LaunchActivity, pnAppTitle, pnAppDescription,
                            pnAppImageUrl) {
                        // The app id is trimmed before it is handed to the store page.
                        openPlayStore(this@LaunchActivity, trim())
                    }
                } else {
                    startActivity(Intent(this@LaunchActivity, PromotionalActivity::class.java))
                }
            }
        } else if (extras != null && extras.containsKey("html_link")) {
            // An empty html_link opens nothing, and the user stays on this screen.
            extras.getString("html_link")?.apply {
                if (isNotEmpty()) {
                    Intent(this@LaunchActivity, HTMLActivity::class.java).also {
                        it.putExtra("notif_url", this)
                        startActivity(it)
                    }
                }
            }
        } else if (extras != null && extras.containsKey("book_promo_id")) {
            extras.getString("book_promo_id")?.apply {
                // toInt throws NumberFormatException if the extra is not a plain integer.
                val bookId = toInt()
                // A book already on the shelf opens in the reader with its bookmark values. Any
                // other book opens in the preview at the chapter and section given by the
                // notification.
                if (app.getShelfBookIds().contains(bookId)) {
                    val bookIntent = Intent(this@LaunchActivity,
                        BookReaderActivity::class.java)
                    val bookMark = app.getShelfBooks().find {
                        it.bookId == bookId
                    }

                    bookMark?.setValuesToIntent(bookIntent)
                    // Book data is looked up in the catalogue string read at the top of onCreate,
                    // not in any newer copy fetched since.
                    app.setBookData(app.getBookData(JSONObject(storeContent), bookId))

                    startActivity(bookIntent)
                } else {
                    val bookData = app.getBookData(JSONObject(storeContent), bookId)

                    app.setBookData(bookData)

                    // Missing chapter or section extras default to "1". A non-numeric value makes
                    // the toInt below throw.
                    val chapterId = extras.getString("book_promo_chapter_id") ?: "1"

                    val sectionId = extras.getString("book_promo_section_id") ?: "1"

                    Intent(this@LaunchActivity,
                        BookPreviewActivity::class.java).also {
                        it.putExtra("ChapterId", chapterId.toInt())
                        it.putExtra("SectionId", sectionId.toInt())
                        it.putExtra("IS_BOOK_PROMO", true)
                        startActivity(it)
                    }
                }

            }
        } else {
            // Reached only when no notification extras match. The three callbacks handle rating
            // now (open the store and mark the user as rated), later (reset the play count) and
            // never (mark the user as denied).
            if (app.canRatingNowShown()) {
                RateNowDialog(this).apply {
                    show()
                    setDialog({
                        openPlayStore(this@LaunchActivity, this@LaunchActivity.packageName)
                        app.setUserRated()
                    }, {
                        app.resetTotalTimesPlayed()
                    }, {
                        app.setUserDenied()
                    })
                }
            }
        }


        // Read before the extras below, but used only in the final fallback branch.
        val imgsExist = sharedPreferences.getBoolean("IS_IMAGES_DOWNLOADED", false)

        // These extras are checked separately from the promo extras above, so one launch
        // can start activities from both chains.
        if (intent.getStringExtra("last_read") != null) {
            // The shortcut extras are tried in order and only the first match acts. For example,
            // last_read wins even if DOWNLOAD_IMAGES is also set.
            openLastReadBook()
        } else if (intent.getBooleanExtra("DOWNLOAD_IMAGES", false)) {
            showDownloadPermissionDialog()
        } else if (intent.getStringExtra("open_store") != null) {

        } else if (intent.getStringExtra("book_marks") != null) {
            startActivity(Intent(this@LaunchActivity, BookmarkActivity::class.java))
        } else {
            // If no download is recorded, the user is asked to download. Otherwise contentPath is
            // restored only when the image folder actually holds files.
            if (!imgsExist) {
                showDownloadPermissionDialog()
            } else {
                val imgPath = getExternalFilesDir(resources.getString(R.string.apps_content_folder))?.absolutePath
                val file = File(imgPath!!)
                val files: Array<String> = file.list()
                if (files.isNotEmpty()) {
                    // The trailing slash lets callers append file names straight to contentPath,
                    // giving ".../<folder>/name.jpg".
                    app.contentPath = file.absolutePath + "/"
                    app.imgsExist = true
                    app.setImagesDownloaded()
                }
            }
        }
    }

    /**
     * Fetches the token asynchronously. On failure it only logs, and the next launch tries again.
     */
    private fun receiveDeviceFCMToken() {
        FirebaseMessaging.getInstance().token.addOnCompleteListener(OnCompleteListener<String> { task ->
            if (!task.isSuccessful) {
                Log.d("WHILOGS_DEVICE_TOKEN", "getInstanceId failed", task.exception)
                return@OnCompleteListener
            }
            val token = task.result
            // Topics are subscribed only while no token is stored, so later launches skip the
            // subscription once a token has been saved.
            if (app.FCMDeviceToken.isEmpty()) {
                Firebase.messaging.subscribeToTopic("EnglishReaderV1")
                Firebase.messaging.subscribeToTopic("WorldHistoryEnglish")
                Log.d("WHILOGS_DEVICE_TOKEN", "device token received")
                app.FCMDeviceToken = token.toString()
            }
        })
    }

    /**
     * Not cancelable, so the user must choose DOWNLOAD, which goes through the permission check,
     * or CANCEL, which only closes the dialog.
     */
    private fun showDownloadPermissionDialog() {
        CustomDialog(this).apply {
            setCancelable(false)
            show()
            setDialog(when (imgsDeletedManually) {
                true -> "Course Content Got Deleted"
                else -> "Course Content Images"
            }, "The app needs the course images to be downloaded from Server, this will help you to reade the app with images. " + "You can choose to download the images or ignore it. The total size of the zip file is " + "${resources.getString(R.string.total_size_zipped)} for downloading it. " + "After downloading, it needs " + "${resources.getString(R.string.total_size_unzipped)} space in your SD card to store it.",
                Pair("DOWNLOAD") {
                    getPermissionToDownloadImages()
                }, Pair("CANCEL") {
                    dismiss()
                })
        }
    }

    /**
     * From API 23 the storage permission is checked at runtime. When it is missing, the download
     * waits for onRequestPermissionsResult.
     */
    private fun getPermissionToDownloadImages() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(this,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), permissionDownloadImages)

            } else {
                startImgsDownloadTask()
            }
        } else {
            startImgsDownloadTask()
        }
    }

    private fun startImgsDownloadTask() {
        // getExternalFilesDir gives an app-specific folder named by the apps_content_folder
        // string, and mkdirs creates it if it is missing.
        val imageDownloadFolder =
            getExternalFilesDir(resources.getString(R.string.apps_content_folder))
        if (imageDownloadFolder?.exists() == false) {
            imageDownloadFolder.mkdirs()
        }

       val downloadLink = "https://cdn.readerstore.example/books/store/english/IndiaHistoryEnImages.zip"
        // The zip name, the target folder and the expected size are passed straight through
        // downloadAssets to ZipFileDownloader.
        downloadAssets(downloadLink, "IndiaHistoryEnImages.zip",
            imageDownloadFolder?.absolutePath!!, 49693711)
    }

    /**
     * failHandler and handler are optional extra steps that run after the failure or success
     * message. startImgsDownloadTask passes neither.
     */
    private fun downloadAssets(downloadLink: String, filePath: String, imageDownloadFolder: String,
                               contentLength: Int, failHandler: (() -> Unit)? = null,
                               handler: (() -> Unit)? = null
    ) {
        // Wrapped in runOnUiThread because dialogs must be created on the main thread, so callers
        // on any thread can use this method.
        runOnUiThread {
            ProgressBarDialog(this).apply {
                show()
                setDialog(
                    resources.getString(R.string.please_wait),
                    resources.getString(R.string.images_downloading_message)
                )
                // Starts at 0 so the bar does not show a value left over before the first progress
                // callback.
                setProgress(0)

                ZipFileDownloader(
                    this@LaunchActivity,
                    filePath,
                    imageDownloadFolder,
                    contentLength,
                    object : ZipFileDownloaderListener() {
                        // Each listener callback hops to the UI thread before touching the dialog,
                        // whatever thread the downloader calls it on.
                        override fun zipFileDownloading(percentage: Int) {
                            runOnUiThread {
                                setProgress(percentage)
                            }
                        }

                        override fun zipFileDownloadCompleted() {
                            runOnUiThread {
                                dismiss()
                                showMessageDialog(
                                    this@LaunchActivity,
                                    resources.getString(R.string.download_finished),
                                    resources.getString(R.string.assets_downloaded_message)
                                )

                                // Runs only after a reported success, and then marks the images as
                                // available to the rest of the app.
                                setContentPath(imageDownloadFolder)

                                if (handler != null) {
                                    handler()
                                }
                            }
                        }

                        override fun zipFileFailed() {
                            runOnUiThread {
                                dismiss()
                                showMessageDialog(
                                    this@LaunchActivity,
                                    resources.getString(R.string.download_failed),
                                    resources.getString(R.string.check_internet_message)
                                )
                                // Runs after the failure message is shown, so a caller's retry or
                                // cleanup comes after the user has been told.
                                if (failHandler != null) {
                                    failHandler()
                                }
                            }
                        }
                    },
                    false
                ).execute(downloadLink)

                File(imageDownloadFolder).delete()
            }
        }
    }

    /**
     * Also called from the download listener. An empty folder leaves contentPath, imgsExist and
     * the saved flag as they were.
     */
    fun setContentPath(imageDownloadFolder: String) {
        val file = File(imageDownloadFolder)
        Log.e("WHILOGS", file.list().size.toString())
        val files: Array<String> = file.list()
        if (files.isNotEmpty()) {
            app.contentPath = file.absolutePath + "/"
            app.imgsExist = true
            app.setImagesDownloaded()
        }
    }

    /**
     * Only this activity's request code is handled. An empty grantResults, as when the request is
     * interrupted, counts as a denial and shows the message.
     */
    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<out String>,
                                            grantResults: IntArray) {
        if (requestCode == permissionDownloadImages) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startImgsDownloadTask()
            } else {
                showMessageDialog(this,
                    "Course Images Download!",
                    "Please grant the permission to download the course images for better reading experience!")
            }
        }

    }

    /**
     * FLAG_NO_CREATE returns null when no matching broadcast PendingIntent exists. The receiver is
     * then enabled and the alarm is scheduled; if one already exists, nothing changes.
     */
    private fun startNotificationReceiver() {
        val alarmIntent = Intent(this, NotificationReceiver::class.java)
        val pendingIntent = PendingIntent.getBroadcast(this, 0, alarmIntent, PendingIntent.FLAG_NO_CREATE)

        if (pendingIntent == null) {
            ComponentName(this, NotificationReceiver::class.java).also {
                // DONT_KILL_APP enables the receiver component without stopping the running app.
                packageManager.setComponentEnabledSetting(it,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP)
            }

            val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager

            val pendingIntentForAlarm = PendingIntent.getBroadcast(this, 0, alarmIntent, 0)
            // An inexact, device-waking repeat on elapsed time. The first trigger is due right
            // away, and later ones come roughly every hour.
            alarmManager.setInexactRepeating(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime(),
                AlarmManager.INTERVAL_HOUR,
                pendingIntentForAlarm
            )
        }
    }

    /**
     * adsRemoved may have changed while another screen was open, so the banner check runs on every
     * resume.
     */
    override fun onResume() {
        super.onResume()

        if (app.adsRemoved) {
            removeAdsBanner()
        }

        if (app.hasBookDownloaded) {
            // The flag is cleared before the refresh, so each finished book download causes
            // exactly one rebuild of the store list.
            app.hasBookDownloaded = false
            refreshStoreList()
        }
    }

    override fun onDestroy() {
        // The billing connection holds this activity, so it ends with it.
        if (::billingClient.isInitialized) billingClient.endConnection()
        super.onDestroy()
    }

    /**
     * Users with ads see the exit dialog first, and only its confirm callback leaves. If
     * exitDialog is null, the elvis branch goes straight back.
     */
    override fun onBackPressed() {
        if (app.adsRemoved) {
            super.onBackPressed()
        } else {
            exitDialog?.apply {
                show()
                setDialog {
                    super.onBackPressed()
                }
            } ?: apply {
                super.onBackPressed()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.action_bar_menus, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // These three lambdas are shared by the menu items and HelpUsDialog, so both paths behave
        // the same.
        val rateNow: () -> Unit = {
            openPlayStore(this@LaunchActivity, this.packageName)
        }

        val mailNow: () -> Unit = {
            Intent(Intent.ACTION_SENDTO,
                Uri.fromParts("mailto", "support@reader.example", null)).also {
                it.putExtra(Intent.EXTRA_SUBJECT,
                    "Reg: ${resources.getString(R.string.app_name)} - Suggestions")
                it.putExtra(Intent.EXTRA_TEXT, "Hi Alex, \n")
                try { startActivity(it) }
                catch (e: ActivityNotFoundException) { Toast.makeText(this, "No email app is installed.", Toast.LENGTH_SHORT).show() }
            }
        }

        val moreApps: () -> Unit = {
            openPlayStoreChannel(this@LaunchActivity)
        }

        when (item.itemId) {
            R.id.action_bookmark -> {
                Intent(this, BookmarkActivity::class.java).also {
                    startActivity(it)
                }
            }
            R.id.action_facebook -> {
                // The app-scheme link is used only when the package named in the check is
                // installed and enabled. NameNotFoundException leaves the web URL in place.
                var uri = Uri.parse("https://www.facebook.com/examplereader")
                try {
                    if (this.packageManager.getApplicationInfo("com.facebook.katana", 0).enabled) {
                        uri = Uri.parse("fb://facewebmodal/f?href=https://www.facebook.com/examplereader")
                    }
                } catch (ignored: PackageManager.NameNotFoundException) {
                }
                startActivity(Intent(Intent.ACTION_VIEW, uri))
            }
            R.id.action_help -> {
                HelpUsDialog(this@LaunchActivity).apply {
                    show()
                    setDialog(rateNow, mailNow, moreApps)
                }
            }
            R.id.action_last_read -> {
                openLastReadBook()
            }
            R.id.action_mail -> {
                mailNow()
            }
            R.id.action_more_apps -> {
                moreApps()
            }
            R.id.action_rate_app -> {
                rateNow()
            }
            R.id.action_search -> {
                SearchDialog(this).apply {
                    show()
                    setDialog { keyword: String ->
                        Intent(this@LaunchActivity, StoreSearchActivity::class.java).also {
                            it.putExtra("KEYWORD", keyword)
                            startActivity(it)
                        }
                    }
                }
            }
        }

        // Every item is handled above, but the result still comes from super, which by default
        // returns false.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Compares a small remote version number with app.storeVersionNo and downloads the full
     * catalogue only when the remote number is higher. For example, stored 4 and remote "5"
     * downloads, while remote "4" does nothing.
     */
    private fun fetchStoreJSON() {
        runOnUiThread {
            if (app.isDeviceOnline()) {
                HTTPManager.getText(this, "https://cdn.readerstore.example/books/store/english/book_store_en_world_version.txt") { isOkay, responseCode, responseBody ->
                    if (isOkay && responseCode == 200 && responseBody != null) {
                        // Text that is not a plain integer gives null and ends the check without
                        // an update.
                        val versionNo = responseBody.toIntOrNull()
                        if (versionNo != null) {
                            if (app.storeVersionNo < versionNo) {

                                httpGetJSON(this, "https://cdn.readerstore.example/books/store/english/store-en-world.json") { isStoreOkay, storeResponseCode, responseBodyJSON, _ ->
                                    if (isStoreOkay && storeResponseCode == 200 && responseBodyJSON != null) {
                                        // Overwrites the saved catalogue that onCreate prefers
                                        // over the bundled asset on the next launch.
                                        FileOutputStream(File(filesDir.absolutePath,
                                            "store-en-world.json")).use {
                                            it.write(responseBodyJSON.toString().toByteArray())
                                        }
                                        // Set after the write, so the stored version number
                                        // describes the file now on disk.
                                        app.storeVersionNo = versionNo

                                        newStoreFileFound(responseBodyJSON)

                                    }
                                }
                            }
                        }
                    }
                }

            }
        }
    }

    /**
     * The catalogue is already saved, but the screen reloads it only when the user taps OK. Until
     * then the old tabs stay.
     */
    fun newStoreFileFound(data: JSONObject) {
        runOnUiThread {
            informUser(this@LaunchActivity, "New books!..",
                "We have found new books in the store, refreshing the store",
                Pair("OK") {
                    updateStore(data)
                })
        }
    }

    /**
     * Loads the JSON into app.storeData first, because refreshStoreList builds both fragments and
     * tab titles from storeData.
     */
    fun updateStore(data: JSONObject) {
        app.loadStoreJSON(data)
        refreshStoreList()
    }

    /**
     * currentItem defaults to 0, so every refresh made by this class returns the pager to the
     * first tab.
     */
    private fun refreshStoreList(currentItem: Int = 0) {
        // One fragment per category, created with the category's index. Position n in the pager is
        // therefore category n in storeData.
        val fragmentArray = (app.storeData.categories.mapIndexed { index, _ ->
            CategoryFragment.newInstance(index)
        }).toTypedArray()

        runOnUiThread {
            val bookLaunchViewPager = findViewById<ViewPager2>(R.id.book_launch_viewpager)
            // A new adapter replaces the old one each time, so every tab is rebuilt from the fresh
            // fragments.
            bookLaunchViewPager.adapter =
                object : FragmentStateAdapter(this@LaunchActivity) {
                    override fun getItemCount(): Int {
                        return fragmentArray.size
                    }

                    override fun createFragment(position: Int): Fragment {
                        return fragmentArray[position]
                    }
                }

            // Tab titles are read from storeData when each tab is bound. They come from the same
            // category list as the fragments.
            // The previous refresh's mediator is detached, so its listeners don't pile up.
            tabLayoutMediator?.detach()
            // autoRefresh true updates the tabs when the adapter's data changes. smoothScroll
            // false makes a tab tap jump to its page without animating.
            tabLayoutMediator = TabLayoutMediator(findViewById<TabLayout>(R.id.tabLayout),
                findViewById<ViewPager2>(R.id.book_launch_viewpager), true, false
            ) { tab, position ->
                tab.text = app.storeData.categories[position].title
            }.also { it.attach() }
            bookLaunchViewPager.currentItem = currentItem
        }
    }

    /**
     * A LastReadBookId of -1 means no book has been recorded. The other keys fall back to defaults
     * such as section 1, chapter 1 and page 0.
     */
    private fun openLastReadBook() {
        val sharedPreferences =
            getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
        val bookId = sharedPreferences.getInt("LastReadBookId", -1)
        if (bookId == -1) {
            showMessageDialog(this,
                "No last read page",
                "You didn't read any book from this app.")
        } else {
            // Sets the current book by id before the reader opens, since the reader is given only
            // ids and display settings.
            app.setBookData(bookId)
            Intent(this, BookReaderActivity::class.java).also {
                it.putExtra("BookId", bookId)
                it.putExtra("SectionId", sharedPreferences.getInt("LastReadSectionId", 1))
                it.putExtra("ChapterId", sharedPreferences.getInt("LastReadChapterId", 1))
                it.putExtra("PageId",
                    sharedPreferences.getInt("LastReadPageId", 0))
                it.putExtra("FontSize", sharedPreferences.getInt("LastReadFontSize", 2))
                it.putExtra("FontFace", sharedPreferences.getInt("LastReadFontFace", 0))
                it.putExtra("BackgroundId",
                    sharedPreferences.getInt("LastReadBackground", 0))
                it.putExtra("ScreenOrientation",
                    sharedPreferences.getBoolean("LastReadOrientation", false))
                startActivity(it)
            }
        }
    }

    /**
     * The purchase listener handles purchases made while this client is connected. The setup
     * callback then finds earlier ones, first among owned purchases and then in purchase history.
     */
    private fun prepareBilling() {
        billingClient =
            BillingClient.newBuilder(this).enablePendingPurchases()
                .setListener { billingResult, purchaseList ->

                    if (billingResult.responseCode ==
                        BillingClient.BillingResponseCode.OK && purchaseList != null) {
                        for (purchaseObj in purchaseList) {
                            // Any purchase in PURCHASED state removes ads here, whatever its SKU.
                            if (purchaseObj.purchaseState ==
                                Purchase.PurchaseState.PURCHASED
                            ) {
                                //user has bought this SKU.
                                app.setAdsRemoved()
                                removeAdsBanner()

                                // Only purchases not yet acknowledged are acknowledged, and the
                                // result is only logged.
                                if (!purchaseObj.isAcknowledged) {
                                    val acknowledgePurchaseParams =
                                        AcknowledgePurchaseParams.newBuilder()
                                            .setPurchaseToken(purchaseObj.purchaseToken).build()
                                    billingClient.acknowledgePurchase(acknowledgePurchaseParams) { billingResult ->
                                        Log.d(
                                            "WHILOGS",
                                            "billingResult: ${billingResult.responseCode}, ${billingResult.debugMessage}"
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
                .build()
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // Queries owned in-app purchases synchronously inside the setup callback. A
                    // match with the iapp_id string stops the loop.
                    val purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP)
                    var isNoAds = false
                    for (purchaseObj in purchasesResult.purchasesList.orEmpty()) {
                        if (purchaseObj.sku == resources.getString(R.string.iapp_id)) {
                            app.setAdsRemoved()
                            removeAdsBanner()
                            isNoAds = true
                            break
                        }
                    }

                    // Purchase history is queried only when no owned purchase matched. The first
                    // matching entry removes ads.
                    if (!isNoAds) {
                        billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP) { billingResult, purchasesHistory ->
                            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchasesHistory != null) {
                                for (purchaseObj in purchasesHistory) {
                                    if (purchaseObj.sku == resources.getString(R.string.iapp_id)) {
                                        app.setAdsRemoved()
                                        removeAdsBanner()
                                        break
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // A lost connection is ignored, and no reconnect is attempted here.
            override fun onBillingServiceDisconnected() {
            }
        })
    }

    /**
     * Only fragments currently attached to the fragment manager are reached. A CategoryFragment
     * created later is not told by this call.
     */
    private fun hideRemoveAdsBanner() {
        runOnUiThread {
            supportFragmentManager.fragments.forEach {
                if (it is CategoryFragment) {
                    it.hideRemoveAdBanner()
                }
            }
        }
    }

    /**
     * Creating the dialog and loading its native ad in advance lets onBackPressed show it with the
     * ad already loaded.
     */
    private fun prepareNativeAds() {
        exitDialog = ExitDialog(this).apply {
            refreshNativeAd()
        }
    }

    /**
     * Called from onResume and from both billing paths. It hides all three ad surfaces: the banner
     * view, the native ad and each attached category fragment's banner.
     */
    fun removeAdsBanner() {
        findViewById<LinearLayout>(R.id.book_launch_ad_banner).visibility = View.GONE
        exitDialog?.removeNativeAd()
        hideRemoveAdsBanner()
    }

    /**
     * Items in pageData that are not BookData are ignored. A book already on the shelf opens in
     * the reader and any other book in the preview, with bookmark values added when a shelf entry
     * exists.
     */
    override fun bookClicked(category: CategoryData, position: Int) {
        val pageData = category.pageData[position]
        if (pageData is BookData) {
            app.setBookData(pageData)
//          Activity to show the book properties
            val activityClass = if (app.getShelfBookIds().contains(pageData.id)) {
                BookReaderActivity::class.java
            } else BookPreviewActivity::class.java
            val bookIntent = Intent(this, activityClass)
            bookIntent.also {
                val bookMark = app.getShelfBooks().find {
                    it.bookId == pageData.id
                }

                bookMark?.setValuesToIntent(it)
                startActivity(it)
            }
        }
    }

    /**
     * Opens the store page for the tapped promo's app id.
     */
    override fun promoClicked(appId: String) {
        openPlayStore(this@LaunchActivity, appId)
    }
}

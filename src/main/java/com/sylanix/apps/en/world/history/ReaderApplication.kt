/*
 * Holds process-wide state for the activities: the parsed store, the selected book, and persistent
 * flags and counters. Persistent values go through a lazily opened SharedPreferences; getters read
 * it on every access and setters write with apply. loadStoreJSON replaces storeData, and
 * setBookData(bookId) and findBook search whatever store was loaded last, so lookups find nothing
 * before the first load. Shelf records and bookmarks are decoded from "~"-separated strings into
 * BookmarkData. loadBookMeta reads a downloaded book's book.json for the search screen.
 */
package com.sylanix.apps.en.world.history

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import com.sylanix.apps.en.world.history.data.BookData
import com.sylanix.apps.en.world.history.data.BookMeta
import com.sylanix.apps.en.world.history.data.BookmarkData
import com.sylanix.apps.en.world.history.data.CategoryData
import com.sylanix.apps.en.world.history.data.PagerData
import com.sylanix.apps.en.world.history.data.SectionMeta
import com.sylanix.apps.en.world.history.data.StoreData
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.IOException

/**
 * App-wide state: the store, the selected book, and the values kept in "sylanix.reader.pref".
 */
class ReaderApplication : Application() {

    /**
     * Lazy, so the preferences open on first use, once the Application context exists.
     */
    private val pref: SharedPreferences by lazy {
        getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
    }
    /**
     * Kept in memory only, so it is lost when the process ends.
     */
    private var selectedBook: BookData? = null

    /**
     * Both flags default to false; nothing in this class writes ADS_REMOVED_BANNER.
     */
    val adsRemoved: Boolean get() = pref.getBoolean("ADS_REMOVED", false)
    val adsRemovedBannerPref: Boolean get() = pref.getBoolean("ADS_REMOVED_BANNER", false)
    val bookData: BookData? get() = selectedBook
    /**
     * Empty until loadStoreJSON. The private setter means only parsing replaces it.
     */
    var storeData = StoreData()
        private set
    /**
     * Set when a book was downloaded, so the store home refreshes on resume.
     */
    var hasBookDownloaded = false
    var imgsExist = false

    /**
     * Version of the store JSON in use; the bundled store is version 1.
     */
    var storeVersionNo: Int
        get() = pref.getInt("STORE_VERSION_NO", 1)
        set(value) = pref.edit().putInt("STORE_VERSION_NO", value).apply()

    /**
     * Folder of the course images, with a trailing slash ("" until downloaded).
     */
    var contentPath: String
        get() = pref.getString("CONTENT_PATH", "")!!
        set(value) = pref.edit().putString("CONTENT_PATH", value).apply()

    /**
     * "" until a token is stored; the non-null default makes the !! hold.
     */
    var FCMDeviceToken: String
        get() = pref.getString("FCM_DEVICE_TOKEN", "")!!
        set(value) = pref.edit().putString("FCM_DEVICE_TOKEN", value).apply()

    /**
     * One-way: nothing in this class clears the flag.
     */
    fun setAdsRemoved() = pref.edit().putBoolean("ADS_REMOVED", true).apply()

    /**
     * null clears the selection.
     */
    fun setBookData(data: BookData?) {
        selectedBook = data
    }

    fun setBookData(bookId: Int) {
        // null when no category of the loaded store holds a book with this id.
        selectedBook = findBook(storeData, bookId)
    }

    /**
     * Parses a separate store JSON without replacing storeData.
     */
    fun getBookData(store: JSONObject, bookId: Int): BookData? = findBook(parseStore(store), bookId)

    fun loadStoreJSON(json: JSONObject) {
        storeData = parseStore(json)
    }

    fun bookDownloaded(id: Int) {
        log("book $id downloaded")
        // The flag stays true until something assigns false.
        hasBookDownloaded = true
    }

    fun getShelfBookIds(): List<Int> = getShelfBooks().map { it.bookId }

    /**
     * Shelf records "id~section~chapter~page~background~fontSize~fontFace~orientation" joined by "~~".
     */
    fun getShelfBooks(): List<BookmarkData> =
        pref.getString("StoreShelfBooks", "")!!.split("~~").mapNotNull { record ->
            val f = record.split("~")
            f[0].toIntOrNull()?.let { id ->
                BookmarkData(id, f[1].toInt(), "", f[2].toInt(), "", f[3].toInt(), f[4].toInt(),
                    f[5].toInt(), f[6].toInt(), f[7].toBoolean(), "")
            }
        }

    /**
     * Bookmarks "book~section~sectionTitle~chapter~chapterTitle~page~background~fontSize~fontFace~orientation~text"
     * joined by "~~", in stored order.
     */
    fun getBookmarks(): Array<BookmarkData> {
        // Trimmed, so blank storage means no bookmarks. Otherwise every record must parse, because
        // toInt throws on bad fields.
        val raw = pref.getString("PrefBookmarks", "")!!.trim()
        if (raw.isEmpty()) return emptyArray()
        return raw.split("~~").map {
            // The limit of 11 keeps any single "~" inside the last field, the text.
            val f = it.split("~", limit = 11)
            BookmarkData(f[0].toInt(), f[1].toInt(), f[2], f[3].toInt(), f[4], f[5].toInt(), f[6].toInt(),
                f[7].toInt(), f[8].toInt(), f[9].toBoolean(), f[10])
        }.toTypedArray()
    }

    /**
     * Reads filesDir/<id>/book.json, or the bundled assets book.json for id -1; null when missing.
     */
    fun loadBookMeta(bookId: Int): BookMeta? {
        val text = try {
            // use closes the asset stream after reading.
            if (bookId == -1) assets.open("book.json").bufferedReader().use { it.readText() }
            else File(filesDir, "$bookId/book.json").readText()
        } catch (e: IOException) {
            // Only IOException gives null; malformed JSON or a missing id, title, sections or
            // chapters field throws from JSONObject.
            return null
        }
        val json = JSONObject(text)
        val sections = json.getJSONArray("sections")
        return BookMeta(json.getInt("id"), json.getString("title"), (0 until sections.length()).map {
            val section = sections.getJSONObject(it)
            SectionMeta(section.getString("title"), strings(section.getJSONArray("chapters")))
        })
    }

    fun hasLocalAssetFile(dir: String, name: String): Boolean = File(dir, name).exists()

    @Suppress("DEPRECATION")
    fun isDeviceOnline(): Boolean =
        (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true

    /**
     * Each call overwrites the stored value with the current time in milliseconds.
     */
    fun setAppOpened() = pref.edit().putLong("IS_INSTALL_DATE_RECEIVED", System.currentTimeMillis()).apply()

    fun setBookmarkResetInformed() = pref.edit().putBoolean("IS_BOOKMARK_RESET_SHOWN", true).apply()

    /**
     * Counts this launch; true once RATING_LAUNCHES launches have passed since the last reset,
     * unless the user has rated or declined.
     */
    fun canRatingNowShown(): Boolean {
        // Once the user has rated or declined, the counter stops counting.
        if (pref.getBoolean("IS_USER_RATED", false) || pref.getBoolean("IS_USER_DENIED", false)) return false
        // Example: a stored 4 becomes 5, which is saved and returns true. Every later launch also
        // returns true until resetTotalTimesPlayed sets the count to 0.
        val count = pref.getInt("TOTAL_TIMES_PLAYED", 0) + 1
        pref.edit().putInt("TOTAL_TIMES_PLAYED", count).apply()
        return count >= RATING_LAUNCHES
    }

    fun setUserRated() = pref.edit().putBoolean("IS_USER_RATED", true).apply()

    /**
     * Restarts the countdown; the fifth call to canRatingNowShown after this returns true.
     */
    fun resetTotalTimesPlayed() = pref.edit().putInt("TOTAL_TIMES_PLAYED", 0).apply()

    fun setUserDenied() = pref.edit().putBoolean("IS_USER_DENIED", true).apply()

    fun setImagesDownloaded() = pref.edit().putBoolean("IS_IMAGES_DOWNLOADED", true).apply()

    /**
     * contentPath without its trailing slash.
     */
    fun getImageContentPath(): String = contentPath.removeSuffix("/")

    fun hasUserShownGestureHelp(): Boolean = pref.getBoolean("IS_GESTURE_HELP_SHOWN", false)

    fun userHasShownGestureHelp() = pref.edit().putBoolean("IS_GESTURE_HELP_SHOWN", true).apply()

    /**
     * Returns the first match across categories in order, so a book listed in several categories
     * is found once.
     */
    private fun findBook(store: StoreData, bookId: Int): BookData? =
        store.categories.flatMap { it.pageData }.filterIsInstance<BookData>().find { it.id == bookId }

    /**
     * Store JSON: {"categories":[{"title","pages":[…]}]}; a page with "id" is a book.
     */
    private fun parseStore(json: JSONObject): StoreData {
        // "categories" and each category and page "title" are required; "pages" may be missing and
        // then counts as empty.
        val categories = json.getJSONArray("categories")
        return StoreData((0 until categories.length()).map { i ->
            val category = categories.getJSONObject(i)
            val pages = category.optJSONArray("pages") ?: JSONArray()
            CategoryData(category.getString("title"), (0 until pages.length()).map { j ->
                val p = pages.getJSONObject(j)
                // The presence of "id" alone decides the type. Missing optional fields become "",
                // 0 or empty lists.
                if (p.has("id")) {
                    BookData(p.getInt("id"), p.getString("title"), p.optString("desc"), p.optString("author"),
                        p.optString("published"), strings(p.optJSONArray("tags")),
                        strings(p.optJSONArray("comments")), p.optInt("size"))
                } else {
                    PagerData(p.getString("title"), p.optString("desc"))
                }
            }.toMutableList())
        }.toMutableList())
    }

    private fun strings(array: JSONArray?): List<String> =
        if (array == null) emptyList() else (0 until array.length()).map { array.getString(it) }

    companion object {
        /**
         * The launch count at which canRatingNowShown starts returning true.
         */
        private const val RATING_LAUNCHES = 5
    }
}

/*
 * Shows one tab of a store screen. For the category titled "Our Games" it shows a list of promoted
 * apps fetched as JSON; for any other category it shows a list of books. The tab index comes from
 * newInstance or from saved state. onCreate uses it to pick the category from the application's
 * store data, sets up the shared image loader, and casts the host activity to both delegate
 * interfaces. onCreateView then either starts the promo fetch, whose result goes through
 * populateAppListView, or installs BookPreviewListAdapter. In both lists a row click plays an
 * animation and calls a delegate when the animation ends.
 */
package com.sylanix.apps.en.world.history.view

import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import com.sylanix.apps.en.world.history.R
import com.sylanix.apps.en.world.history.ReaderApplication
import com.sylanix.apps.en.world.history.data.BookData
import com.sylanix.apps.en.world.history.data.CategoryData
import com.sylanix.apps.en.world.history.data.PagerData
import com.sylanix.apps.en.world.history.delegates.LaunchBookDelegate
import com.sylanix.apps.en.world.history.delegates.LaunchPromoDelegate
import com.sylanix.apps.en.world.history.dpToPixel
import com.sylanix.apps.en.world.history.httpGetJSON
import com.sylanix.apps.en.world.history.showImage
import org.json.JSONObject

class CategoryFragment : Fragment() {
    companion object {
        /**
         * Sets the field directly for a fresh instance. The same value is also put in arguments
         * under "INDEX", but onCreate restores only from the saved-state bundle.
         */
        fun newInstance(tabIndex: Int): CategoryFragment {
            val fragment = CategoryFragment()
            fragment.tabIndex = tabIndex
            val args = Bundle()
            args.putInt("INDEX", tabIndex)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * The value -1 means no index has been set yet. onCreate checks for it to decide whether to
     * read the saved bundle.
     */
    private var tabIndex: Int = -1
    private var category: CategoryData = CategoryData()
    private val imageLoader = ImageLoader.getInstance()
    private var imageOptions: DisplayImageOptions? = null
    private var hideAdBanner: Boolean = false
    /**
     * The lazy delegate defers the cast until first use, which is in onCreate when the activity is
     * attached. It assumes the application object is a ReaderApplication.
     */
    private val app: ReaderApplication by lazy {
        activity?.application as ReaderApplication
    }
    private var delegateBook: LaunchBookDelegate? = null
    /**
     * Set from the host activity in onCreate and handed to every promo view holder, which calls it
     * when an app row is clicked.
     */
    var delegateAppPromo: LaunchPromoDelegate? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fragment rebuilt by the system after recreation has lost the field and still holds -1,
        // so the index is taken from the bundle written in onSaveInstanceState. A value already
        // set by newInstance is kept.
        if (savedInstanceState != null && tabIndex == -1) {
            tabIndex = savedInstanceState.getInt("INDEX")
        }
        // BookPreviewListAdapter reads its item count and items from this, and each book holder
        // passes it back to the delegate on click.
        category = app.storeData.categories[tabIndex]
        // ImageLoader is a process-wide singleton, so it is initialised only by the first fragment
        // that reaches this point.
        if (!imageLoader.isInited) {
            imageLoader.init(
                ImageLoaderConfiguration.Builder(activity).build()
            )
        }
        // These options are built once per fragment and passed to every book row, so thumbnails
        // are cached both in memory and on disk.
        imageOptions = DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .bitmapConfig(Bitmap.Config.ARGB_8888)
            .build()

        // Either flag hides the banner. The value is read only here, so a change later in the
        // fragment's life goes through hideRemoveAdBanner.
        hideAdBanner = (app.adsRemovedBannerPref || app.adsRemoved)

        // The host activity must implement both interfaces; otherwise these casts throw
        // ClassCastException.
        delegateBook = activity as LaunchBookDelegate
        delegateAppPromo = activity as LaunchPromoDelegate

    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("INDEX", tabIndex)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val fragmentView = inflater.inflate(R.layout.fragment_category, container, false)
        val checkConnectionLayout = fragmentView.findViewById<LinearLayout>(R.id.fragment_category_check_connection_layout)
        val homeList = fragmentView.findViewById<RecyclerView>(R.id.fragment_category_home_list)
        // The promo list is chosen by an exact match on the category title, not by tab position.
        if (app.storeData.categories[tabIndex].title == "Our Games") {
            if (app.isDeviceOnline()) {
                // Posting defers the request until after this method has returned the view. The
                // activity is checked again when the post runs, because the fragment may have been
                // detached in between.
                Handler(Looper.getMainLooper()).post {
                    if (activity != null) {
                        val url =
                            "https://cdn.example/books/store/promo_reader_en.json"
                        // A list is built only when the call succeeds with status 200 and a
                        // non-null body. In any other case no adapter is set and the list stays
                        // empty.
                        httpGetJSON(activity!!, url) { success, statusCode, responseBody, _ ->
                            if (success && statusCode == 200) {
                                if (responseBody != null) {
                                    // Sections are flattened into one list with each header before
                                    // its apps. For example, sections A with apps x and y, and B
                                    // with app z, give the list A, x, y, B, z: five entries. A
                                    // missing "sections", "title" or "apps" key makes the JSON
                                    // getters throw.
                                    val promoListData = arrayListOf<AppDataPromo>()
                                    val sections = responseBody.getJSONArray("sections")
                                    for (i in 0 until sections.length()) {
                                        val listSection = sections.getJSONObject(i)
                                        val sectionTitle = AppDataPromo()
                                        sectionTitle.setSection(listSection.getString("title"))
                                        promoListData.add(sectionTitle)
                                        val apps = listSection.getJSONArray("apps")
                                        for (j in 0 until apps.length()) {
                                            val listApp = apps.getJSONObject(j)
                                            val promoApp = AppDataPromo()
                                            promoApp.setApp(listApp)
                                            promoListData.add(promoApp)
                                        }
                                    }
                                    // populateAppListView installs the adapter through
                                    // runOnUiThread, so it can be called from whatever thread runs
                                    // this callback.
                                    populateAppListView(promoListData, fragmentView)
                                }
                            }
                        }
                    }
                }
            } else {
                // When the device is offline, only the connection notice is shown and no request
                // is made. Nothing here retries later.
                checkConnectionLayout.visibility = View.VISIBLE
            }
        } else {
            checkConnectionLayout.visibility = View.GONE
            // If delegateBook were null, the list would get no adapter; onCreate sets it before
            // the view is created.
            val listAdapter = delegateBook?.let { BookPreviewListAdapter(it) }
            homeList.adapter = listAdapter
        }
        if (hideAdBanner) fragmentView.findViewById<View>(R.id.fragment_category_remove_ads_banner).visibility = View.GONE

        return fragmentView
    }

    /**
     * Item view type 0 marks an app entry and 1 marks a section header. onCreateViewHolder treats
     * any non-zero type as a header and inflates the title layout for it. Every holder receives
     * the whole list so that it can look up the clicked entry by adapter position.
     */
    internal fun populateAppListView(promoListData: MutableList<AppDataPromo>, fragmentView: View) {
        activity?.runOnUiThread {
            val adapter = object : RecyclerView.Adapter<AppPromoViewHolder>() {
                override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppPromoViewHolder {
                    return if (viewType != 0) {
                        val rootView = LayoutInflater.from(context).inflate(R.layout.fragment_promo_title, parent, false)
                        AppPromoViewHolder(rootView, viewType, activity!!,delegateAppPromo, promoListData)
                    } else {
                        val rootView = LayoutInflater.from(context).inflate(R.layout.fragment_promo_app, parent, false)
                        AppPromoViewHolder(rootView, viewType,activity!!, delegateAppPromo, promoListData)
                    }
                }

                override fun onBindViewHolder(holder: AppPromoViewHolder, position: Int) {
                    val promoData = promoListData[position]
                    holder.setAppData(promoData, activity!!)
                }

                // With the list A, x, y, B, z this returns 1, 0, 0, 1, 0.
                override fun getItemViewType(position: Int): Int {
                    return if (promoListData[position].isApp()) {
                        0
                    } else {
                        1
                    }
                }

                override fun getItemCount(): Int {
                    return promoListData.size
                }
            }
            val homeList = fragmentView.findViewById<RecyclerView>(R.id.fragment_category_home_list)
            homeList.adapter = adapter
        }

    }

    /**
     * Holds one entry of the promo list. A header uses only title and has isApp false; an app
     * entry fills every field from JSON. The rating defaults to 10 until setApp(JSONObject)
     * overwrites it.
     */
    internal class AppDataPromo {
        private var isApp = false
        var title = ""
        var subTitle = ""
        var id = ""
        var img = ""
        var rating = 10

        fun isApp() : Boolean {
            return this.isApp
        }

        fun setApp(isApp: Boolean ) {
            this.isApp = isApp
        }

        /**
         * Marks the entry as an app. All five keys are required, and getString or getInt throws
         * JSONException if any of them is missing.
         */
        fun setApp(appJSON: JSONObject) {
            this.isApp = true
            this.title = appJSON.getString("title")
            this.subTitle = appJSON.getString("subtitle")
            this.id = appJSON.getString("id")
            this.img = appJSON.getString("img_url")
            this.rating = appJSON.getInt("rating")
        }

        /**
         * Clears the app flag, so an entry set this way is given view type 1 and rendered as a
         * header.
         */
        fun setSection(title: String) {
            this.isApp=false
            this.title = title
        }
    }

    /**
     * For header rows (viewType 1) only promoTitle is assigned, and the other lateinit fields stay
     * uninitialised. setAppData reads them only for app entries, and getItemViewType always gives
     * app entries type 0, which assigns all four fields.
     */
    internal class AppPromoViewHolder(
        rootView: View,
        viewType: Int,
        activity: FragmentActivity,
        delegateAppPromo: LaunchPromoDelegate?,
        apps: MutableList<AppDataPromo>
    ) : RecyclerView.ViewHolder(rootView) {
        lateinit var promoTitle: TextView
        lateinit var promoSubTitle: TextView
        lateinit var promoAppIcon: ImageView
        lateinit var promoAppRating: ImageView
        init {
            if (viewType == 1) {
                promoTitle = rootView.findViewById(R.id.promoTitle)
            } else {
                promoTitle = rootView.findViewById(R.id.fragment_promo_app_title)
                promoSubTitle = rootView.findViewById(R.id.fragment_promo_app_subtitle)
                promoAppRating = rootView.findViewById(R.id.fragment_promo_app_rating)
                promoAppIcon = rootView.findViewById(R.id.fragment_promo_app_icon)
            }
            rootView.setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View?) {
                    val animation = AnimationUtils.loadAnimation(activity, R.anim.button_click)
                    animation.setAnimationListener(object: Animation.AnimationListener {
                        override fun onAnimationRepeat(animation: Animation?) {

                        }

                        override fun onAnimationEnd(animation: Animation?) {
                            // The id is looked up by the holder's current position when the click
                            // animation ends, so the delegate fires only after the animation has
                            // finished.
                            // Section headers have no app to open.
                            if (apps[adapterPosition].isApp()) delegateAppPromo?.promoClicked(apps[adapterPosition].id)
                        }

                        override fun onAnimationStart(animation: Animation?) {

                        }

                    })
                    rootView.startAnimation(animation)
                }
            })
        }

        fun setAppData(appDataPromo: AppDataPromo, activity: FragmentActivity) {
            if (appDataPromo.isApp()) {
                promoTitle.text = appDataPromo.title
                promoSubTitle.text = appDataPromo.subTitle
                // The JSON "img_url" value is a path relative to this base address.
                val imgURL = "https://cdn.example/promo/${appDataPromo.img}"
                showImage(activity, imgURL, promoAppIcon)
                // Ratings of 10 and 9 get their own drawables. Any other value, for example 8, 7
                // or 0, shows the eight drawable.
                when (appDataPromo.rating) {
                    10 -> promoAppRating.setImageResource(R.drawable.rating_ten)
                    9 -> promoAppRating.setImageResource(R.drawable.rating_nine)
                    else -> promoAppRating.setImageResource(R.drawable.rating_eight)
                }
            } else {
                promoTitle.text = appDataPromo.title
            }
        }
    }

    /**
     * Binds one book row. A click animates the row, then reports the category and the row's
     * adapter position to the delegate once the animation ends.
     */
    internal class BookPreviewViewHolder(
        rootView: View,
        category: CategoryData,
        delegate: LaunchBookDelegate,
        activity: FragmentActivity?
    ) : RecyclerView.ViewHolder(rootView) {
        lateinit var thumbnail: ImageView
        lateinit var titleTextView: TextView
        lateinit var authorTextView: TextView
        lateinit var descTextView: TextView
        lateinit var readNowTextView: TextView

        init {
            thumbnail = rootView.findViewById(R.id.fragment_book_thumbnail_img)
            titleTextView = rootView.findViewById(R.id.fragment_book_title_txt)
            authorTextView = rootView.findViewById(R.id.fragment_book_author_txt)
            descTextView = rootView.findViewById(R.id.fragment_book_desc_txt)
            readNowTextView = rootView.findViewById(R.id.fragment_book_readNow_Txt)

            rootView.setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View?) {
                    val animation = AnimationUtils.loadAnimation(activity, R.anim.button_click)
                    animation.setAnimationListener(object: Animation.AnimationListener {
                        override fun onAnimationRepeat(animation: Animation?) {

                        }

                        override fun onAnimationEnd(animation: Animation?) {
                            delegate.bookClicked(category, adapterPosition)
                        }

                        override fun onAnimationStart(animation: Animation?) {

                        }

                    })
                    rootView.startAnimation(animation)
                }
            })
        }

        fun setData(
            pageData: PagerData,
            tabIndex: Int,
            imageLoader: ImageLoader,
            imageOptions: DisplayImageOptions,
            activity: FragmentActivity
        ) {
            // The "read now" label appears only on the first tab; every other tab hides it.
            if (tabIndex==0){
                readNowTextView.visibility = View.VISIBLE
            }else{
                readNowTextView.visibility = View.GONE
            }
            titleTextView.text = pageData.title
            descTextView.text = pageData.desc
            authorTextView.text = "Alex Writer" //will be replaced by correct author name for books
            // Only BookData replaces the placeholder author and loads a thumbnail. The image URL
            // is built from the book id, and the view is resized to 80 by 105 dp, converted to
            // pixels for the current screen.
            if (pageData is BookData) {
                authorTextView.text = pageData.author
                val url = "https://cdn.example/books/store/english/${pageData.id}.png"
                imageLoader.displayImage(url,thumbnail, imageOptions )
                val layoutParams = thumbnail.layoutParams
                layoutParams.height = dpToPixel(activity, 105F)
                layoutParams.width = dpToPixel(activity, 80F)
                thumbnail.requestLayout()
            }
        }
    }

    /**
     * Does nothing until the view exists. Once it runs, the flag is also set, so a later
     * onCreateView on the same instance keeps the banner hidden.
     */
    fun hideRemoveAdBanner() {
        val view = view
        if (view != null) {
            hideAdBanner = true
            val removeAdsBanner = view.findViewById<RelativeLayout>(R.id.fragment_category_remove_ads_banner)
            removeAdsBanner.visibility = View.GONE
        }
    }

    /**
     * Declared inner so that it can read the fragment's category, tabIndex, imageLoader and
     * imageOptions directly.
     */
    private inner class BookPreviewListAdapter(val delegate: LaunchBookDelegate) :
        RecyclerView.Adapter<BookPreviewViewHolder>() {
        override fun onBindViewHolder(holderBookPreview: BookPreviewViewHolder, position: Int) {
            val pageData = category.pageData[position]
            // Binding is skipped if the options are not built or the fragment is detached. In that
            // case the row keeps whatever its views already show.
            if (imageOptions != null && activity != null) holderBookPreview.setData(
                pageData,
                tabIndex,
                imageLoader,
                imageOptions!!,
                activity!!
            )
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookPreviewViewHolder {
            val rootView =
                LayoutInflater.from(context)
                    .inflate(R.layout.fragment_book_view, parent, false)

            return BookPreviewViewHolder(rootView, category, delegate, activity)
        }

        /**
         * Equal to the number of page entries in the category resolved in onCreate.
         */
        override fun getItemCount(): Int {
            return category.pageData.size
        }

    }

}

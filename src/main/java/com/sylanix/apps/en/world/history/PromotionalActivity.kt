/*
 * Shows a sectioned list of other apps, loaded as JSON from a fixed URL, and opens the store page
 * for any app the user taps. onCreate logs an analytics event, shows a banner unless ads are
 * removed, shows a loading dialog and posts the request. The callback flattens the response into
 * one list of AppData rows, each section header followed by its apps, and passes it to
 * populateListView. If the response arrives while the activity is paused, the handling closure is
 * kept in pausedResult and run by onResume, so the dialog dismissal and the list setup wait until
 * the activity is back in front.
 */
package com.sylanix.apps.en.world.history

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.analytics.FirebaseAnalytics
import com.sylanix.apps.en.world.history.dialog.LoadingDialog
import org.json.JSONObject

class PromotionalActivity : AppCompatActivity() {

    /**
     * One list row, either a section header (isApp false, only title set) or an app entry filled
     * from JSON; rating starts at 10 until setApp replaces it.
     */
    private class AppData {
        var isApp = false
        var title = ""
        var subTitle = ""
        var id = ""
        var img = ""
        var rating = 10

        /**
         * getString and getInt throw JSONException when a key is missing, which stops the parse
         * loop in the request callback.
         */
        fun setApp(appJSON: JSONObject) {
            isApp = true
            title = appJSON.getString("title")
            subTitle = appJSON.getString("subtitle")
            id = appJSON.getString("id")
            img = appJSON.getString("img_url")
            rating = appJSON.getInt("rating")
        }

        /**
         * Only the title changes; subTitle, id, img and rating keep their defaults, and the
         * adapter does not read them for header rows.
         */
        fun setSection(title: String) {
            isApp = false
            this.title = title
        }
    }

    private val app: ReaderApplication by lazy { application as ReaderApplication }
    /**
     * Set in onPause and cleared in onResume; the request callback reads it to decide whether to
     * handle the result now or later.
     */
    private var isPaused = false
    /** The list response that came while paused, handled on resume. */
    private var pausedResult: (() -> Unit)? = null
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_promo_list)
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        sendFirebaseEvent(firebaseAnalytics, "promotional")
        if (!app.adsRemoved) {
            val promoAdBanner = findViewById<LinearLayout>(R.id.promo_ad_banner)
            showBanner(this, promoAdBanner)
        }

        val dialog = LoadingDialog(this)
        dialog.show()
        dialog.setDialog("Please wait", "We are loading our list of other apps that you can download and support us.")
        val handler = Handler(Looper.getMainLooper())
        // Posting to the main looper starts the request only after onCreate has returned and the
        // dialog is showing.
        handler.post {
            httpGetJSON(this,"https://cdn.example/books/store/promo_reader_en.json") { isOkay, responseCode, responseBody, _ ->
                val handleResult = {
                    dialog.dismiss()
                    if (!isOkay || responseCode != 200 || responseBody == null) {
                        runOnUiThread {
                            showMessage(this,"Internet Issue","Please check your connectivity and try again.") {
                                finish()
                            }
                        }
                    } else {
                        // For sections [{title "A", apps [x, y]}, {title "B", apps []}] the list
                        // becomes [A, x, y, B], four rows, with B a header that has no apps under
                        // it.
                        val promos: MutableList<AppData> = ArrayList()
                        val sections = responseBody.getJSONArray("sections")
                        for (i in 0 until  sections.length()) {
                            val section = sections.getJSONObject(i)
                            val sectionData = AppData()
                            sectionData.setSection(section.getString("title"))
                            promos.add(sectionData)
                            val appSection = section.getJSONArray("apps")
                            for (j in 0 until appSection.length()) {
                                val appData = AppData()
                                appData.setApp(appSection.getJSONObject(j))
                                promos.add(appData)
                            }
                        }
                        populateListView(promos)
                    }
                }
                // While paused, the closure is stored instead of run, so the dialog and the list
                // are touched only once the activity resumes.
                if (!isPaused) handleResult() else pausedResult = handleResult
            }
        }
    }

    override fun onPause() {
        super.onPause()
        isPaused = true
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }



    override fun onResume() {
        super.onResume()
        isPaused = false
        // The field is cleared before the closure runs, so a later resume cannot run the same
        // result twice.
        pausedResult?.also { pausedResult = null; it() }
    }

    private fun populateListView(promos: List<AppData>) {
        runOnUiThread {
            val listView = findViewById<ListView>(R.id.list_promotional)
            listView.adapter = object : BaseAdapter() {
                override fun getCount(): Int {
                    return promos.size
                }

                // section titles are view type 0, apps are view type 1
                override fun getItemViewType(position: Int): Int {
                    return if (promos[position].isApp) 1 else 0
                }

                // Must cover both values returned by getItemViewType, 0 and 1, so the list
                // recycles header and app rows separately.
                override fun getViewTypeCount(): Int {
                    return 2
                }

                override fun getItem(position: Int): Any {
                    return promos[position]
                }

                override fun getItemId(position: Int): Long {
                    return position.toLong()
                }

                override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                    val isApp = promos[position].isApp
                    var view = convertView
                    // A new row is inflated only when there is no recycled view; because view
                    // types are separate, a recycled convertView already has the layout that
                    // matches this row.
                    if (view == null) {
                        view = layoutInflater.inflate( if (isApp) R.layout.view_promo_app_list else R.layout.view_title_promo_app_list, null)
                    }
                    if (!isApp) {
                        view!!.findViewById<TextView>(R.id.promoTitle).text = promos[position].title
                    } else {
                        // The icon URL is a fixed prefix joined to the img value from the JSON.
                        showImage(this@PromotionalActivity,"https://cdn.example/promo/" + promos[position].img, view!!.findViewById(R.id.appIcon))
                        view.findViewById<TextView>(R.id.appTitle).text = promos[position].title
                        view.findViewById<TextView>(R.id.appSubtitle).text = promos[position].subTitle
                        // A rating of 10 or 9 gets its own drawable; any other value, such as 8 or
                        // 0, shows the eight drawable.
                        when (promos[position].rating) {
                            10 -> view.findViewById<ImageView>(R.id.appRating).setImageResource(R.drawable.rating_ten)
                            9 -> view.findViewById<ImageView>(R.id.appRating).setImageResource(R.drawable.rating_nine)
                            else -> view.findViewById<ImageView>(R.id.appRating).setImageResource(R.drawable.rating_eight)
                        }
                    }
                    return view
                }
            }
            // The analytics event is sent for every tapped row, headers included, using the row's
            // title as the event name.
            listView.onItemClickListener = AdapterView.OnItemClickListener { _, _, i, _ ->
                sendFirebaseEvent(firebaseAnalytics, promos[i].title)
                // Section title rows have no app to open.
                if (promos[i].isApp) openPlayStore(this@PromotionalActivity, promos[i].id)
            }
        }
    }
}

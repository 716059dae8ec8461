/*
 * Opens a web page whose address arrives in the "notif_url" intent extra. It shows an ad banner
 * unless ads are removed and logs an analytics event named from that address. Without the extra, a
 * dialog is shown whose OK button closes the screen.
 */
package com.sylanix.apps.en.world.history

import android.os.Bundle
import android.webkit.WebView
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.analytics.FirebaseAnalytics

class HTMLActivity : AppCompatActivity() {

    private lateinit var firebaseAnalytics: FirebaseAnalytics
    /**
     * Resolved on first use, after the activity is attached to its application.
     */
    private val app: ReaderApplication by lazy {
        this.application as ReaderApplication
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_html)

        if (!app.adsRemoved) {
            val adBanner = findViewById<LinearLayout>(R.id.html_adBanner)
            showBanner(this, adBanner)
        }
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)

        val url = intent.getStringExtra("notif_url")
        if (null != url) {
            findViewById<WebView>(R.id.web_view_html).loadUrl(url)
            // The event name is the address with "html_" in front.
            sendFirebaseEvent(firebaseAnalytics, "html_$url")
        } else { // Inform User
            informUser(
                this, "மன்னிக்கவும்", "தங்கள் தேடிய தகவல் எங்களிடம் தற்போது இல்லை",
                Pair("OK") { runOnUiThread { finish() } }
            )
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

}

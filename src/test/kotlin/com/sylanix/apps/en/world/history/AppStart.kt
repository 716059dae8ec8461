/*
 * Starts the activity named by the package's launch intent and waits until its tabs are filled and
 * the first pager page shows text. It then prints the toolbar title, the tab labels, that text and
 * the text of any shown dialog. It has no assertions of its own.
 */
package com.sylanix.apps.en.world.history

import android.app.Activity
import androidx.appcompat.widget.Toolbar
import com.google.android.material.tabs.TabLayout
import localcdn.LocalCdn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The start: launches the app's launcher activity, as the manifest declares it, with the CDN
 * stand-in running, and prints what the screen then shows. Run with `mvn -B test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        LocalCdn.start()
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        // The launch intent names the activity only as a class-name string, so the class is loaded
        // by name and cast unchecked.
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, launch).setup().get()
        waitFor { activity.findViewById<TabLayout>(R.id.tabLayout).tabCount > 0 }
        println("Toolbar: " + activity.findViewById<Toolbar>(R.id.book_launch_toolbar).title)
        val tabs = activity.findViewById<TabLayout>(R.id.tabLayout)
        println("Tabs: " + (0 until tabs.tabCount).joinToString(" | ") { tabs.getTabAt(it)!!.text.toString() })
        waitFor { texts(activity.findViewById(R.id.book_launch_viewpager)).isNotEmpty() }
        println("First tab: " + texts(activity.findViewById(R.id.book_launch_viewpager)).joinToString(" | "))
        shownDialog()?.let { println("Dialog: " + dialogTexts().joinToString(" | ")) }
    }
}

package com.sylanix.apps.en.world.history

import android.app.Dialog
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.util.zip.ZipFile

/** Runs the main looper until the condition holds: worker threads post their results there. */
fun waitFor(timeoutMs: Long = 15000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        Thread.sleep(20)
    }
}

/** Puts a CDN book zip where a finished download leaves it: filesDir/<id>. */
fun installBook(context: Context, id: Int) {
    val dir = File(context.filesDir, id.toString()).also { it.mkdirs() }
    ZipFile("stubs/cdn/files.example/books/store/english/$id.zip").use { zip ->
        zip.entries().asSequence().forEach { e -> File(dir, e.name).writeBytes(zip.getInputStream(e).readBytes()) }
    }
}

/** The visible texts under a view, in order. */
fun texts(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

/** The newest dialog still showing, if any. */
fun shownDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

fun dialogTexts(): List<String> = shownDialog()?.let { texts(it.window!!.decorView) } ?: emptyList()

/** Clicks the view showing exactly this text in the newest dialog. */
fun clickInDialog(text: String) {
    fun find(view: View): View? = when {
        view is TextView && view.text.toString().equals(text, true) -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
        else -> null
    }
    checkNotNull(find(shownDialog()!!.window!!.decorView)) { "no \"$text\" in ${dialogTexts()}" }.performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

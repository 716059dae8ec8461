/*
 * Loads the current chapter, then shows the page, an ad or the first-time flow. The loading view
 * is shown and pageLoaded is cleared at once, and the parsing is posted to the main looper to run
 * as a later message. If loading returns null, nothing more happens and pageLoaded stays false.
 */
package com.sylanix.apps.en.world.history

import android.os.Handler
import android.os.Looper
import com.sylanix.apps.en.world.history.reader.utils.BookParser

/**
 * Runnable for loading a chapter
 *
 */
class InitializeChapterRunnable(private val activity: BookReaderActivity) : Runnable {

    override fun run() {
        activity.showLoadingView()
        activity.pageLoaded = false
        val uiHandler = Handler(Looper.getMainLooper())
        uiHandler.post {
            // A bookId of -1 uses a bare section file name and no image path. Any other id reads
            // from a folder named after that id under filesDir.
            val sectionFileName = if (-1 == activity.bookId) {
                "section" + activity.sectionId + ".bml"
            } else {
                activity.filesDir.absolutePath + "/" + activity.bookId + "/section" + activity.sectionId + ".bml"
            }
            // Text is laid out in 94% of the screen width and 96% of its height, so a width of
            // 1080 gives 1015.2.
            val chapter = BookParser(sectionFileName,
                    if (-1 == activity.bookId) "" else activity.app.getImageContentPath() + "/",
                    activity.assets)
                    .loadChapter(-1 == activity.bookId, activity.chapterId, activity.paint, activity.screenWidth * 0.94f, activity.screenHeight * 0.96f,
                            activity.pageHeadingFontSize, activity.titleFontSize,
                            activity.headerFontSize, activity.physicalFontSize,
                            activity.lineSpacing)
            if (chapter != null) {
                activity.chapter = chapter
                activity.pageLoaded = true
                if (activity.app.adsRemoved) {
                    activity.displayPageContent()
                } else {
                    // With ads on, only a load after the first one can show an ad, and only once
                    // the ad timer is over.
                    if (activity.firstPageLoaded) {
                        if (activity.adTimerOver) {
                            activity.showAd()
                        } else {
                            activity.displayPageContent()
                        }
                    } else {
                        activity.handleFirstTimeLoading()
                    }
                }
            }
        }
    }
}

package com.sylanix.apps.en.world.history.data

import android.content.Intent

/**
 * A reading position: a bookmark, or a shelf record (titles and content empty).
 */
class BookmarkData(
    val bookId: Int,
    val sectionId: Int,
    val sectionTitle: String,
    val chapterId: Int,
    val chapterTitle: String,
    val pageId: Int,
    val backgroundId: Int,
    val fontSize: Int,
    val fontFace: Int,
    val screenOrientation: Boolean,
    val content: String
) {
    /**
     * Puts the extras BookReaderActivity reads.
     */
    fun setValuesToIntent(intent: Intent) {
        intent.putExtra("BookId", bookId)
        intent.putExtra("SectionId", sectionId)
        intent.putExtra("ChapterId", chapterId)
        intent.putExtra("PageId", pageId)
        intent.putExtra("BackgroundId", backgroundId)
        intent.putExtra("FontSize", fontSize)
        intent.putExtra("FontFace", fontFace)
        intent.putExtra("ScreenOrientation", screenOrientation)
    }
}

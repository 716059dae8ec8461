/*
 * Keeps the page, the engine and the footer numbers, and draws only once both a page and an engine
 * are set. Only setPage redraws, so the index and total set before it are what the footer shows.
 */
package com.sylanix.apps.en.world.history.view

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View
import com.sylanix.apps.en.world.history.reader.data.PageVO
import com.sylanix.apps.en.world.history.reader.utils.RenderingEngine

/**
 * One page of the reader, drawn by the engine with "index / total" at its foot.
 */
class PaperView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private var renderer: RenderingEngine? = null
    private var content: PageVO? = null
    private var total = 0
    private var index = 0

    fun setEngine(engine: RenderingEngine) { renderer = engine }

    fun setTotalPages(totalPages: Int) { total = totalPages }

    fun setPageIndex(pageIndex: Int) { index = pageIndex }

    fun setPage(page: PageVO) {
        content = page
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The view's height is the bottom the engine centres the footer above.
        content?.let { renderer?.drawPage(canvas, it, "$index / $total", height.toFloat()) }
    }
}

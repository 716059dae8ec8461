package com.sylanix.apps.en.world.history.reader.utils

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import com.sylanix.apps.en.world.history.CommandType
import com.sylanix.apps.en.world.history.reader.data.GraphicElement
import com.sylanix.apps.en.world.history.reader.data.PageVO

/**
 * Draws the pages BookParser cut, wrapped the same way, from ([left], [top]). Text is in the font
 * colour, the page heading, image credits and page number in the secondary colour. With [justify]
 * the lines of paragraphs and chapter descriptions fill the width, except the last line of one that
 * does not go on over the next page.
 */
class RenderingEngine(private val paint: Paint, lineSpacing: Float, titleFontSize: Float, headerFontSize: Float, fontSize: Float,
                      private val pageHeadingFontSize: Float, width: Float, private var fontColor: Int, private var secondaryColor: Int,
                      private val left: Float, private val top: Float, private val justify: Boolean) {

    private val typesetter = Typesetter(paint, width, lineSpacing, pageHeadingFontSize, titleFontSize, headerFontSize, fontSize)

    /**
     * Pages laid out before keep their colours until their graphic elements are cleared.
     */
    fun setFontColor(primary: Int, secondary: Int) {
        fontColor = primary
        secondaryColor = secondary
    }

    /**
     * Draws [page], laid out on first use, and [footer] centred above [bottom].
     */
    fun drawPage(canvas: Canvas, page: PageVO, footer: String, bottom: Float) {
        if (page.graphicElements.isEmpty()) layout(page)
        for (element in page.graphicElements) {
            paint.textSize = element.size
            paint.color = element.color
            val bitmap = element.bitmap
            if (bitmap != null) canvas.drawBitmap(bitmap, null, RectF(left, element.y, left + typesetter.width, element.y + typesetter.imageHeight(bitmap)), paint)
            else if (element.wordGap == 0f) canvas.drawText(element.text, left, element.y, paint)
            else {
                var x = left
                for (word in element.text.split(' ')) {
                    canvas.drawText(word, x, element.y, paint)
                    x += paint.measureText("$word ") + element.wordGap
                }
            }
        }
        paint.textSize = pageHeadingFontSize
        paint.color = secondaryColor
        canvas.drawText(footer, left + (typesetter.width - paint.measureText(footer)) / 2, bottom - pageHeadingFontSize / 2, paint)
    }

    private fun layout(page: PageVO) {
        var y = top
        for (command in page.commands) {
            val type = command.type
            val color = if (type == CommandType.ChapterPageHeading || type == CommandType.ImageCR) secondaryColor else fontColor
            if (type == CommandType.Image || type == CommandType.NewLine) {
                command.bitmap?.let { page.graphicElements.add(GraphicElement("", y, 0f, color, bitmap = it)) }
                y += typesetter.height(command)
                continue
            }
            val size = typesetter.size(type)
            val lines = typesetter.wrap(type, command.script)
            lines.forEachIndexed { i, range ->
                val text = command.script.substring(range).trimEnd()
                val spaces = text.count { it == ' ' }
                val last = i == lines.size - 1 && !command.script.endsWith(' ')
                val gap = if (justify && spaces > 0 && !last && (type == CommandType.Paragraph || type == CommandType.ChapterDesc))
                    (typesetter.width - paint.measureText(text)) / spaces else 0f
                page.graphicElements.add(GraphicElement(text, y + size, size, color, gap))
                y += typesetter.lineHeight(type)
            }
        }
    }
}

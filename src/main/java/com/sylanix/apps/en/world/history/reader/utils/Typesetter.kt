package com.sylanix.apps.en.world.history.reader.utils

import android.graphics.Bitmap
import android.graphics.Paint
import com.sylanix.apps.en.world.history.CommandType
import com.sylanix.apps.en.world.history.reader.data.CommandVO

/**
 * Font sizes by command type and the word wrap. BookParser and RenderingEngine both use it, so
 * pages are cut exactly as they are drawn.
 */
class Typesetter(private val paint: Paint, val width: Float, val lineSpacing: Float, private val pageHeadingFontSize: Float,
                 private val titleFontSize: Float, private val headerFontSize: Float, private val fontSize: Float) {

    fun size(type: CommandType) = when (type) {
        CommandType.ChapterTitle -> titleFontSize
        CommandType.Header1 -> headerFontSize
        CommandType.Header2 -> headerFontSize * 0.9f
        CommandType.Header3 -> headerFontSize * 0.8f
        CommandType.ChapterPageHeading, CommandType.ImageCR -> pageHeadingFontSize
        else -> fontSize
    }

    fun lineHeight(type: CommandType) = size(type) + lineSpacing

    /**
     * The lines of [text] as index ranges, wrapped between words at the type's size. A word wider
     * than the width gets a line of its own.
     */
    fun wrap(type: CommandType, text: String): List<IntRange> {
        paint.textSize = size(type)
        val lines = mutableListOf<IntRange>()
        var start = 0
        while (start < text.length) {
            var end = wordEnd(text, start + 1)
            while (end < text.length) {
                val next = wordEnd(text, end + 1)
                if (paint.measureText(text, start, next) > width) break
                end = next
            }
            lines.add(start until end)
            start = end
            while (start < text.length && text[start] == ' ') start++
        }
        return lines
    }

    private fun wordEnd(text: String, from: Int) = text.indexOf(' ', from).let { if (it < 0) text.length else it }

    /**
     * An image is scaled to the width; a missing one takes no space.
     */
    fun imageHeight(bitmap: Bitmap?) = if (bitmap == null) 0f else bitmap.height * width / bitmap.width

    fun height(command: CommandVO) = when (command.type) {
        CommandType.NewLine -> lineHeight(CommandType.Paragraph)
        CommandType.Image -> imageHeight(command.bitmap)
        else -> wrap(command.type, command.script).size * lineHeight(command.type)
    }
}

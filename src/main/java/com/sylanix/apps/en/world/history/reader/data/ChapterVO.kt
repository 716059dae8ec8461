package com.sylanix.apps.en.world.history.reader.data

import android.graphics.Bitmap
import com.sylanix.apps.en.world.history.CommandType

/**
 * A chapter cut into pages by BookParser.
 */
class ChapterVO {
    val pages: MutableList<PageVO> = mutableListOf()
}

/**
 * One page: its commands (the chapter's page heading first), and the elements the engine lays out
 * from them on first draw (cleared when the colours change).
 */
class PageVO {
    val commands: MutableList<CommandVO> = mutableListOf()
    val graphicElements: MutableList<GraphicElement> = mutableListOf()
}

/**
 * A BML line. The parser sets bitmap for an Image whose file was found.
 */
class CommandVO(val type: CommandType, val script: String, val bitmap: Bitmap? = null)

/**
 * A line of text with its baseline y, or an image whose top is y; wordGap is the extra space
 * added between words of a justified line.
 */
class GraphicElement(val text: String, val y: Float, val size: Float, val color: Int, val wordGap: Float = 0f, val bitmap: Bitmap? = null)

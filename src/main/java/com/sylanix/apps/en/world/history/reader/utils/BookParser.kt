package com.sylanix.apps.en.world.history.reader.utils

import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Paint
import com.sylanix.apps.en.world.history.CommandType
import com.sylanix.apps.en.world.history.reader.data.ChapterVO
import com.sylanix.apps.en.world.history.reader.data.CommandVO
import com.sylanix.apps.en.world.history.reader.data.PageVO
import java.io.FileInputStream
import java.io.IOException

/**
 * Reads a section's BML file ([fileName], an asset name or an absolute path) and cuts one of its
 * chapters into pages. Images come from [imagePath] + name, or from the assets when it is "".
 */
class BookParser(private val fileName: String, private val imagePath: String, private val assets: AssetManager) {

    /**
     * Chapter [chapterId] (from 1) laid out to [width] x [height], or null when the file or the
     * chapter is missing. The chapter's page heading is the first command of every page.
     */
    fun loadChapter(isAsset: Boolean, chapterId: Int, paint: Paint, width: Float, height: Float, pageHeadingFontSize: Float,
                    titleFontSize: Float, headerFontSize: Float, fontSize: Float, lineSpacing: Float): ChapterVO? {
        val lines = try {
            (if (isAsset) assets.open(fileName) else FileInputStream(fileName)).bufferedReader().use { it.readLines() }
        } catch (e: IOException) { return null }
        val commands = readChapter(lines, chapterId)
        if (commands.isEmpty()) return null

        val typesetter = Typesetter(paint, width, lineSpacing, pageHeadingFontSize, titleFontSize, headerFontSize, fontSize)
        val heading = commands.firstOrNull { it.type == CommandType.ChapterPageHeading }
        val bodyStart = if (heading == null) 0 else 1
        val chapter = ChapterVO()
        var page = PageVO()
        var y = 0f
        fun newPage() {
            page = PageVO()
            chapter.pages.add(page)
            y = 0f
            heading?.let { page.commands.add(it); y = typesetter.height(it) }
        }
        newPage()

        for (command in commands) {
            if (command === heading) continue
            if (command.type == CommandType.Image || command.type == CommandType.NewLine) {
                val h = typesetter.height(command)
                if (y + h > height && page.commands.size > bodyStart) {
                    if (command.type == CommandType.NewLine) continue
                    newPage()
                }
                page.commands.add(command)
                y += h
                continue
            }
            // Text goes on line by line; the lines that do not fit continue on the next page. The
            // part left behind keeps its trailing space, so the engine still justifies its last line.
            val lineHeight = typesetter.lineHeight(command.type)
            var script = command.script
            var wrapped = typesetter.wrap(command.type, script)
            while (true) {
                var fit = ((height - y) / lineHeight).toInt()
                if (fit >= wrapped.size) break
                if (fit == 0 && page.commands.size == bodyStart) fit = 1
                if (fit > 0) {
                    page.commands.add(CommandVO(command.type, script.substring(0, wrapped[fit].first)))
                    script = script.substring(wrapped[fit].first)
                    wrapped = typesetter.wrap(command.type, script)
                }
                newPage()
            }
            page.commands.add(CommandVO(command.type, script))
            y += wrapped.size * lineHeight
        }
        return chapter
    }

    /**
     * The commands of the chapterId-th chapter; each ChapterTitle line starts a chapter.
     */
    private fun readChapter(lines: List<String>, chapterId: Int): List<CommandVO> {
        val commands = mutableListOf<CommandVO>()
        var chapter = 0
        for (line in lines) {
            val bar = line.indexOf('|')
            val name = if (bar < 0) line.trim() else line.substring(0, bar).trim()
            val type = CommandType.values().firstOrNull { it.name == name } ?: continue
            if (type == CommandType.ChapterTitle) chapter++
            if (chapter != chapterId) continue
            val script = if (bar < 0) "" else line.substring(bar + 1).trim()
            commands.add(CommandVO(type, script, if (type == CommandType.Image) loadImage(script) else null))
        }
        return commands
    }

    private fun loadImage(name: String): Bitmap? = try {
        (if (imagePath == "") assets.open(name) else FileInputStream(imagePath + name)).use { BitmapFactory.decodeStream(it) }
    } catch (e: IOException) { null }
}

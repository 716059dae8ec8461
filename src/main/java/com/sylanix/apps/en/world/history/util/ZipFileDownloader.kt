/*
 * Runs a download and then an unzip on one new thread, and reports to the listener from that
 * thread. The zip goes to the cache directory and is unpacked only after a complete HTTP 200
 * download. It is deleted in every outcome. Progress calls come only while bytes arrive, and then
 * exactly one of completed or failed is called.
 */
package com.sylanix.apps.en.world.history.util

import android.app.Activity
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.ZipFile

/**
 * Downloads a zip to cacheDir/fileName and unzips it into filesDir/folder (inFilesDir) or the
 * absolute folder, then deletes the zip. Progress is measured against Content-Length, or
 * sizeBytes when the server gives none.
 */
class ZipFileDownloader(
    private val activity: Activity,
    private val fileName: String,
    private val folder: String,
    private val sizeBytes: Int,
    private val listener: ZipFileDownloaderListener,
    private val inFilesDir: Boolean
) {

    fun execute(url: String) {
        Thread {
            val zip = File(activity.cacheDir, fileName)
            // An exception in either step counts as failure, so an unzip that throws part way
            // leaves some files behind but is reported as failed.
            val done = try {
                download(url, zip).also { if (it) unzip(zip) }
            } catch (e: Exception) {
                false
            } finally {
                zip.delete()
            }
            if (done) listener.zipFileDownloadCompleted() else listener.zipFileFailed()
        }.start()
    }

    private fun download(url: String, zip: File): Boolean {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) return false
            // contentLength is -1 when the server sends no length, and then sizeBytes is the
            // total; with both at 0 the progress stays at 0.
            val total = if (connection.contentLength > 0) connection.contentLength else sizeBytes
            var read = 0L
            var percent = -1
            connection.inputStream.use { input ->
                zip.outputStream().use { output ->
                    val buffer = ByteArray(8192)
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        output.write(buffer, 0, n)
                        read += n
                        // read is a Long so read * 100 cannot overflow on large files; minOf caps
                        // the value when more bytes arrive than expected, e.g. 150 of 100 gives
                        // 100.
                        val now = if (total > 0) minOf(100L, read * 100 / total).toInt() else 0
                        // percent starts at -1, so the first chunk always reports; later chunks
                        // report only when the whole percent changes.
                        if (now != percent) {
                            percent = now
                            listener.zipFileDownloading(now)
                        }
                    }
                }
            }
            return true
        } finally {
            connection.disconnect()
        }
    }

    private fun unzip(zip: File) {
        val target = if (inFilesDir) File(activity.filesDir, folder) else File(folder)
        target.mkdirs()
        ZipFile(zip).use { zipFile ->
            for (entry in zipFile.entries()) {
                val out = File(target, entry.name)
                if (entry.isDirectory) {
                    out.mkdirs()
                } else {
                    out.parentFile?.mkdirs()
                    zipFile.getInputStream(entry).use { input -> out.outputStream().use { input.copyTo(it) } }
                }
            }
        }
    }
}

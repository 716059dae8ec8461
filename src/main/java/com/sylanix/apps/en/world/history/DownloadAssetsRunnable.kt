/*
 * Shows a progress dialog while a zip of assets downloads, driving the dialog from the
 * downloader's callbacks. The dialog is shown and set to zero before the download starts. Each
 * callback posts its work through runOnUiThread, so the dialog is touched on the UI thread
 * whatever thread reports. On completion or failure the dialog is dismissed, a message dialog is
 * shown, and only then does the matching optional handler run.
 */
package com.sylanix.apps.en.world.history

import com.sylanix.apps.en.world.history.dialog.ProgressBarDialog
import com.sylanix.apps.en.world.history.util.ZipFileDownloader
import com.sylanix.apps.en.world.history.util.ZipFileDownloaderListener

class DownloadAssetsRunnable(private val activity: BookReaderActivity, private val file: String,
                             private val folder: String, private val size: Int,
                             private val handler: (() -> Unit)?,
                             private val failHandler: (() -> Unit)?,
                             private val url: String) : Runnable {

    override fun run() {
        val dialog = ProgressBarDialog(activity)
        dialog.show()
        dialog.setDialog(activity.resources.getString(R.string.please_wait),
                activity.resources.getString(R.string.assets_downloading_message))
        dialog.setProgress(0)
        ZipFileDownloader(activity, file,
                folder,
                size, object : ZipFileDownloaderListener() {
            // percentage goes straight to the progress bar with no clamping.
            override fun zipFileDownloading(percentage: Int) {
                activity.runOnUiThread {
                    dialog.setProgress(percentage)
                }
            }

            override fun zipFileDownloadCompleted() {
                activity.runOnUiThread {
                    dialog.dismiss()
                    showMessageDialog(activity,
                            activity.resources.getString(R.string.download_finished),
                            activity.resources.getString(R.string.assets_downloaded_message))
                    // With no handler given, only the finished message appears.
                    handler?.invoke()
                }
            }

            override fun zipFileFailed() {
                activity.runOnUiThread {
                    dialog.dismiss()
                    showMessageDialog(activity,
                            activity.resources.getString(R.string.download_failed),
                            activity.resources.getString(R.string.check_internet_message))
                    // With no failHandler given, only the failure message appears.
                    failHandler?.invoke()
                }
            }

        }, true).execute(url)
    }
}

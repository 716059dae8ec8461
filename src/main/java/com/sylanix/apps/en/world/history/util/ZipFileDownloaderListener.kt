package com.sylanix.apps.en.world.history.util

/**
 * Callbacks of ZipFileDownloader; they come from its worker thread.
 */
abstract class ZipFileDownloaderListener {
    abstract fun zipFileDownloading(percentage: Int)
    abstract fun zipFileDownloadCompleted()
    abstract fun zipFileFailed()
}

package com.sylanix.apps.en.world.history.util

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL

object HTTPManager {

    /**
     * Gets url on a worker thread and posts callback(isOkay, responseCode, body) to the main
     * looper. Only 200 is okay; an exception gives code -1.
     */
    fun getText(context: Context, url: String, callback: (Boolean, Int, String?) -> Unit) {
        val mainHandler = Handler(Looper.getMainLooper())
        Thread {
            var code = -1
            var body: String? = null
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                try {
                    code = connection.responseCode
                    if (code == HttpURLConnection.HTTP_OK) {
                        body = connection.inputStream.bufferedReader().use { it.readText() }
                    }
                } finally {
                    connection.disconnect()
                }
            } catch (e: Exception) {
                body = null
            }
            mainHandler.post { callback(body != null, code, body) }
        }.start()
    }
}

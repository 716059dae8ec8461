/*
 * Turns each reminder broadcast into one notification that reopens the reader. onReceive makes
 * sure the channel exists, builds an intent for LaunchActivity with the "last_read" extra, wraps
 * it in a PendingIntent and posts it under a fixed id.
 */
package com.sylanix.apps.en.world.history.notif

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.sylanix.apps.en.world.history.LaunchActivity
import com.sylanix.apps.en.world.history.R

/**
 * Posts the reading reminder set up by LaunchActivity's alarm; tapping it opens the last read page.
 */
class NotificationReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from API 26; creating a channel whose id already exists keeps the
        // settings the user chose for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Reading reminders", NotificationManager.IMPORTANCE_DEFAULT))
        }
        val openIntent = Intent(context, LaunchActivity::class.java)
            .putExtra("last_read", "true")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // FLAG_IMMUTABLE exists only from API 23, so older versions add 0; with
        // FLAG_UPDATE_CURRENT a pending intent already kept for request code 0 takes this intent's
        // extras.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText("Continue reading where you left off.")
            .setContentIntent(PendingIntent.getActivity(context, 0, openIntent, flags))
            .setAutoCancel(true)
            .build()
        manager.notify(NOTIFICATION_ID, notification)
    }

    /**
     * Both ids are the same on every broadcast, so a new reminder replaces the one still showing
     * instead of adding a second.
     */
    companion object {
        private const val CHANNEL_ID = "reading_reminder"
        private const val NOTIFICATION_ID = 1
    }
}

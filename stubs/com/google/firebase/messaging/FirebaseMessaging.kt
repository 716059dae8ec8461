// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging): a locally made token, topics subscribe at once.
package com.google.firebase.messaging

import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {

    /** The same random token for the whole JVM. */
    val token: Task<String>
        get() = Tasks.forResult(localToken)

    fun subscribeToTopic(topic: String): Task<Void> {
        Log.d("FirebaseMessaging", "subscribed to $topic")
        return TaskCompletionSource<Void>().apply { setResult(null) }.task
    }

    companion object {
        private val instance = FirebaseMessaging()
        private val localToken = UUID.randomUUID().toString()

        fun getInstance() = instance
    }
}

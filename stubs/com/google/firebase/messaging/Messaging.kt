// Stand-in for Firebase Cloud Messaging (FirebaseMessaging, FirebaseMessagingService,
// RemoteMessage): one random token per install, kept in SharedPreferences.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.ktx.Firebase
import java.util.UUID

class FirebaseMessaging private constructor() {
    val token: Task<String>
        get() {
            // Unlike Firebase, which gets its registration token from its servers, this returns a
            // stored random UUID in an already finished task.
            val prefs = Firebase.app.getSharedPreferences("firebase_messaging_stand_in", 0)
            val token = prefs.getString("token", null)
                ?: UUID.randomUUID().toString().also { prefs.edit().putString("token", it).apply() }
            return Tasks.forResult(token)
        }

    companion object {
        private val instance = FirebaseMessaging()

        fun getInstance() = instance
    }
}

open class FirebaseMessagingService : Service() {
    open fun onMessageReceived(remoteMessage: RemoteMessage) {}

    open fun onNewToken(token: String) {}

    override fun onBind(intent: Intent?): IBinder? = null
}

class RemoteMessage(val data: Map<String, String>)

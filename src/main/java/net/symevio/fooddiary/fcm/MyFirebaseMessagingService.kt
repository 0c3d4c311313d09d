/*
 * Handles incoming push messages and token refreshes from Firebase Cloud Messaging.
 * onMessageReceived pulls title, message and uid from the data map. When a user is signed in, it
 * passes title and message to showNotification, which posts a notification that opens
 * DashboardActivity unless the notification preference is off. onNewToken stores a new token under
 * Users/<uid> in Realtime Database, but only for a signed-in user.
 */
package net.symevio.fooddiary.fcm

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.preference.PreferenceManager
import com.google.firebase.auth.ktx.auth
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.firebase.messaging.ktx.messaging
import net.symevio.fooddiary.R
import net.symevio.fooddiary.ui.DashboardActivity

class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val data = remoteMessage.data
        // Messages with an empty data map are ignored, while missing keys give null values that
        // still reach the notification.
        if (data.isNotEmpty()) {
            try {
                val title = data["title"]
                val message = data["message"]
                val uid = data["uid"]

                Log.d("tag", "onMessageReceived: $title, $message, $uid")

                if (mAuth.currentUser != null) {
                    showNotification(title, message)
                    Log.d("tag", "onMessageReceived: showNotification is called!!")
                }

            } catch (e: Exception) {
                Log.d("tag", "onMessageReceived: ${e.message}")
            }
        }
    }

    private fun showNotification(title: String?, message: String?) {
        val preferences =
            PreferenceManager.getDefaultSharedPreferences(this)
        // The default is true, so notifications show until the preference is saved as false.
        val status = preferences.getBoolean("notification", true)

        if (status)
            Log.d("tag", "notificationSwitch: Switch is ON.")
        else {
            Log.d("tag", "notificationSwitch: Switch is Off")
        }

        if (status) {
            val intent = Intent(this, DashboardActivity::class.java)
            // Android 12 and later require a mutability flag; FLAG_UPDATE_CURRENT reuses any
            // existing pending intent with request code 0 and updates it.
            val pendingIntent = PendingIntent.getActivity(
                this,
                0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            val manager =
                getSystemService(NOTIFICATION_SERVICE) as NotificationManager

            // On Android 8 and later, nothing appears unless a channel with this id exists.
            val builderNotification = NotificationCompat.Builder(
                this,
                "food_diary_channel"
            )
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)

            // The id is fixed, so each new notification replaces the previous one instead of
            // stacking.
            manager.notify(NOTIFICATION_ID, builderNotification.build())
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        if (Firebase.auth.currentUser != null) {
            sendRegistrationToServer(token)
        }
    }

    // Stores the token under the signed-in user's node once the messaging token is available
    private fun sendRegistrationToServer(token: String) {
        val tokenTask = Firebase.messaging.token
        // The listener stores the token passed to onNewToken, and the fetched key is only logged.
        tokenTask.addOnSuccessListener { key ->
            Log.d("tag", "sendRegistrationToServer: $key")

            val map: MutableMap<String, Any> = HashMap()
            map["token"] = token
            // updateChildren changes only the token field and keeps the user's other fields, while
            // uid!! throws if no user is signed in when the listener runs.
            Firebase.database.reference.child("Users")
                .child(Firebase.auth.uid!!)
                .updateChildren(map)
        }
    }

    private val mAuth = Firebase.auth

    companion object {
        const val NOTIFICATION_ID = 1004
    }
}

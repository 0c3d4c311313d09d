/*
 * Application entry point set up for Hilt injection. On each process start it starts the Mobile
 * Ads SDK and registers a high-importance notification channel with lights and vibration for the
 * app's alerts.
 */
package net.symevio.fooddiary

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.os.Build
import com.google.android.gms.ads.MobileAds
import dagger.hilt.android.HiltAndroidApp

@HiltAndroidApp
class MyApplication : Hilt_MyApplication() {

    override fun onCreate() {
        super.onCreate()

        //init ads
        MobileAds.initialize(this) {}

        // NotificationChannel only exists from API 26, so older versions skip registration and
        // each notification carries its own settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "food_diary_channel",
                "food_diary_channel_name",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                setShowBadge(false)
                enableLights(true)
                lightColor = Color.RED
                enableVibration(true)
                description = "Food Diary Alert"
            }

            val manager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(channel)
        }
    }
}

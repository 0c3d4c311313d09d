/*
 * Checks that starting the app under Robolectric registers the "food_diary_channel" notification
 * channel, read back through NotificationManager, and that the channel has high importance.
 */
package net.symevio.fooddiary

import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun appCreatesNotificationChannel() {
        val channel = app.getSystemService(NotificationManager::class.java).getNotificationChannel("food_diary_channel")
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
    }
}

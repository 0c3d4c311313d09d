/*
 * Robolectric tests for the settings tab, the user's own profile editor, the privacy and
 * permission-info screens and the push message service. Each test builds its activity or service,
 * drives views found by id, then checks the started intents, toasts, dialogs, posted notifications
 * and database values read back with value. ownProfile must run before any profile test touches
 * views, as it seeds the Users/me record and waits for the picture. The "notification" preference
 * links two areas: the settings switch writes it and the message service reads it before posting a
 * notice.
 */
package net.symevio.fooddiary.ui

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.preference.SwitchPreferenceCompat
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.messaging.RemoteMessage
import java.io.File
import net.symevio.fooddiary.R
import net.symevio.fooddiary.app
import net.symevio.fooddiary.await
import net.symevio.fooddiary.blockUploads
import net.symevio.fooddiary.croppedImage
import net.symevio.fooddiary.db
import net.symevio.fooddiary.value
import net.symevio.fooddiary.fcm.MyFirebaseMessagingService
import net.symevio.fooddiary.grant
import net.symevio.fooddiary.idle
import net.symevio.fooddiary.nextStarted
import net.symevio.fooddiary.signIn
import net.symevio.fooddiary.ui.settings.SettingsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * A getter rather than a stored value, so each access re-reads the notifications posted so
     * far.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    // The picture (here its error placeholder) arrives from the image loader after the first frame.
    private fun ownProfile(email: String): Activity {
        signIn("me")
        // These five fields are exactly what ownProfileChangesName expects back with only the name
        // changed; passing "" as email lets ownProfileChecks reach the email check.
        db("Users/me").setValue(mapOf("uid" to "me", "name" to "Me", "email" to email, "phone" to "+447700900000", "image" to ""))
        // The wait keeps later assertions from racing the image loader, which sets the drawable
        // after setup has returned.
        return Robolectric.buildActivity(UserProfileActivity::class.java,
            Intent(app, UserProfileActivity::class.java).putExtra("uid", "me")).setup().get()
            .also { a -> await { a.findViewById<ImageView>(R.id.user_profile_iv).drawable != null } }
    }

    /**
     * Checks that the notification switch toggles the stored preference without starting anything,
     * and that each other entry opens its screen.
     */
    @Test
    fun settingsSwitchAndEntries() {
        signIn("me")
        grant(Manifest.permission.POST_NOTIFICATIONS)
        val activity = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        // Setting the selected item and idling lets navigation attach SettingsFragment as the nav
        // host's only child fragment, which single() then requires.
        activity.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_settings
        idle()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
            .childFragmentManager.fragments.single() as SettingsFragment
        val list = fragment.listView
        // Clicks the visible row whose title equals the given string and returns the next started
        // intent, null when the click started nothing.
        fun click(title: Int): Intent? {
            (0 until list.childCount).map { list.getChildAt(it) }
                .single { it.findViewById<TextView>(android.R.id.title).text == app.getString(title) }.performClick()
            return nextStarted()
        }
        assertTrue(fragment.findPreference<SwitchPreferenceCompat>("notification")!!.isChecked)
        assertNull(click(R.string.pref_notification))
        // The default of true makes this pass only when the click stored false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("notification", true))
        val profile = click(R.string.pref_profile)!!
        // The profile entry targets the signed-in user, so uid "me" is passed.
        assertEquals(UserProfileActivity::class.java.name to "me", profile.component!!.className to profile.getStringExtra("uid"))
        assertEquals(PrivacyActivity::class.java.name, click(R.string.pref_privacy)!!.component!!.className)
        assertEquals(PermissionInfoActivity::class.java.name, click(R.string.pref_permission_info)!!.component!!.className)
    }

    /**
     * On the own profile, only the name is editable and there is no report button; confirming
     * saves it and goes back to the dashboard.
     */
    @Test
    fun ownProfileChangesName() {
        val activity = ownProfile("me@x.org")
        val name = activity.findViewById<EditText>(R.id.user_name_edt)
        assertTrue(name.isEnabled)
        assertFalse(activity.findViewById<View>(R.id.user_email_edt).isEnabled)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.user_report_btn).visibility)
        name.setText("Mia")
        activity.findViewById<View>(R.id.user_confirm_btn).performClick(); idle()
        // Comparing the whole record shows the save keeps email, phone and image and replaces only
        // the name.
        assertEquals(mapOf("uid" to "me", "name" to "Mia", "email" to "me@x.org", "phone" to "+447700900000", "image" to ""), value("Users/me"))
        assertTrue(activity.isFinishing)
        assertEquals(DashboardActivity::class.java.name, nextStarted()!!.component!!.className)
    }

    /**
     * Native graphics mode gives real bitmap pixel handling for the cropped image the profile
     * screen uploads.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun ownProfileChangesPicture() {
        // With the permission already granted, tapping the picture goes straight to the crop
        // screen, which is read back as the next activity started for a result.
        grant(Manifest.permission.READ_MEDIA_IMAGES)
        val activity = ownProfile("me@x.org")
        activity.findViewById<View>(R.id.image_select_iv).performClick()
        val crop = shadowOf(activity).nextStartedActivityForResult.intent
        // The crop request is answered with RESULT_OK, and the cropped image's uri is the result's
        // data.
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, Intent().setData(croppedImage()))
        val confirm = activity.findViewById<View>(R.id.user_confirm_btn)

        // A failed upload closes the loading dialog and keeps the screen, so the user can confirm again.
        val blocked = blockUploads("Profile_Images")
        confirm.performClick(); idle()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertFalse(activity.isFinishing)
        // After the failed upload, the image field keeps its seeded empty value.
        assertEquals("", value("Users/me/image"))
        blocked.delete()
        confirm.performClick(); idle()
        // The upload lands at Profile_Images/me/me.jpg under the app's firebase_storage folder,
        // and the record's image becomes that file's uri.
        val stored = File(app.filesDir, "firebase_storage/Profile_Images/me/me.jpg")
        assertEquals(Uri.fromFile(stored).toString(), value("Users/me/image"))
        assertTrue(activity.isFinishing)
    }

    /**
     * Checks run name first, then email: with both empty, the toast is name_empty, and once a name
     * is typed it is email_empty. A failed check saves nothing and keeps the screen open.
     */
    @Test
    fun ownProfileChecks() {
        val activity = ownProfile("")
        val name = activity.findViewById<EditText>(R.id.user_name_edt)
        val confirm = activity.findViewById<View>(R.id.user_confirm_btn)
        name.setText("")
        confirm.performClick(); idle()
        assertEquals(app.getString(R.string.name_empty), ShadowToast.getTextOfLatestToast())
        name.setText("Mia")
        confirm.performClick(); idle()
        assertEquals(app.getString(R.string.email_empty), ShadowToast.getTextOfLatestToast())
        assertEquals("Me", value("Users/me/name"))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun privacyPolicyLoadsShippedPage() {
        val activity = Robolectric.buildActivity(PrivacyActivity::class.java).setup().get()
        val url = app.getString(R.string.url_policy)
        assertEquals(url, shadowOf(activity.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
        app.assets.open(url.removePrefix("file:///android_asset/")).close()
    }

    /**
     * Confirming only closes the screen, and the result code stays RESULT_CANCELED.
     */
    @Test
    fun permissionInfoConfirmFinishes() {
        val activity = Robolectric.buildActivity(PermissionInfoActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.confirm_button).performClick()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }

    /**
     * With a signed-in user, a data message posts a notice and a new token is written to the
     * user's record.
     */
    @Test
    fun pushNoticeAndToken() {
        signIn("me")
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        service.onMessageReceived(RemoteMessage(mapOf("title" to "Ann", "message" to "Green Fork Bistro", "uid" to "u1")))
        val notice = notifications.single()
        // The notice uses food_diary_channel, and the next line checks that this channel was
        // actually created on the notification manager.
        assertEquals("food_diary_channel", notice.channelId)
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel(notice.channelId))
        // The title and text come from the message's "title" and "message" data keys.
        assertEquals("Ann" to "Green Fork Bistro", shadowOf(notice).contentTitle to shadowOf(notice).contentText)
        // Idling lets the asynchronous database write finish before the token is read back.
        service.onNewToken("token-1"); idle()
        assertEquals("token-1", value("Users/me/token"))
    }

    /**
     * While signed out, the token write must leave Users empty. The final empty check covers both
     * the signed-out message and the switched-off one, since a notice from either would remain in
     * the list.
     */
    @Test
    fun noPushNoticeWhenSignedOutOrSwitchedOff() {
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        val message = RemoteMessage(mapOf("title" to "Ann", "message" to "Green Fork Bistro", "uid" to "u1"))
        service.onMessageReceived(message)
        service.onNewToken("token-1"); idle()
        assertNull(value("Users"))
        signIn("me")
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notification", false).commit()
        service.onMessageReceived(message)
        assertTrue(notifications.isEmpty())
    }
}

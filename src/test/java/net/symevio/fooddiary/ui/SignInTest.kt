/*
 * Tests sign-in routing through the splash, the login choices, the phone flow, the location gate
 * and new-profile creation. signInThrough runs the sign-in screen on the intent the caller
 * started, fills its tagged fields, hands the screen's result back to the caller so the caller's
 * result handling runs, then returns whatever the caller started next. The routing checked
 * throughout: no user goes to LoginActivity, a signed-in user without a Users/<uid> record goes to
 * NewUserProfileActivity, a user with a record goes to GPSPermissionActivity, and that gate opens
 * the dashboard once location is granted. Profile saves check the phone prefixing, the uploaded
 * image path and which failed step blocks the write.
 */
package net.symevio.fooddiary.ui

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.app.Activity.RESULT_CANCELED
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.content.pm.PackageManager.ACTION_REQUEST_PERMISSIONS
import android.net.Uri
import android.os.Looper.getMainLooper
import android.provider.Settings
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.view.children
import com.firebase.ui.auth.SignInActivity
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import java.io.File
import java.time.Duration
import net.symevio.fooddiary.R
import net.symevio.fooddiary.app
import net.symevio.fooddiary.await
import net.symevio.fooddiary.blockUploads
import net.symevio.fooddiary.db
import net.symevio.fooddiary.value
import net.symevio.fooddiary.grant
import net.symevio.fooddiary.idle
import net.symevio.fooddiary.nextStarted
import net.symevio.fooddiary.signIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    /**
     * The order matters, as the gate's requested permissions are compared to this list in the same
     * order.
     */
    private val location = arrayOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
    private val gps = GPSPermissionActivity::class.java.name
    private val newProfile = NewUserProfileActivity::class.java.name

    /**
     * Null-safe, so a missing intent yields null instead of throwing, and assertions can compare
     * it to a class name directly.
     */
    private fun Intent?.cls() = this?.component?.className

    /** Runs the FirebaseUI stand-in screen on [started], fills [fields] by tag and hands its result to [caller]. */
    private fun signInThrough(caller: Activity, started: Intent, vararg fields: Pair<String, String>): Intent? {
        val screen = buildActivity(SignInActivity::class.java, started).setup().get()
        fields.forEach { (tag, text) -> screen.window.decorView.findViewWithTag<EditText>(tag).setText(text) }
        screen.window.decorView.findViewWithTag<View>("sign_in").performClick()
        // Delivers the screen's result code and intent to the caller as the answer to the request
        // it started.
        shadowOf(caller).receiveResult(started, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        // Idling lets the asynchronous sign-in and database lookup finish, so the caller's next
        // route has started before it is read.
        idle()
        return nextStarted()
    }

    /**
     * Opens LoginActivity, taps the Google button and signs in as Ann, returning the intent the
     * login routes to next.
     */
    private fun googleSignIn(): Intent? {
        val login = buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<View>(R.id.google_sign_in_btn).performClick()
        return signInThrough(login, nextStarted()!!, "name" to "Ann", "email" to "ann@example.com")
    }

    /**
     * The same splash routes three ways as state changes: no user, a user without a record, and a
     * user with a record.
     */
    @Test
    fun splashRoutesBySignInAndProfile() {
        fun route(): String? {
            buildActivity(SplashActivity::class.java).setup()
            // Advancing the main looper lets the splash's delayed routing run before the started
            // intent is read.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3))
            return nextStarted().cls()
        }
        assertEquals(LoginActivity::class.java.name, route())
        signIn("u1")
        assertEquals(newProfile, route())
        // A record holding only the uid is enough to count as a known user.
        db("Users/u1").setValue(mapOf("uid" to "u1"))
        assertEquals(gps, route())
    }

    /**
     * The first Google sign-in has no record, so it reaches the profile screen carrying the
     * account's name, email and photo url. Once a record exists, the same sign-in goes to the
     * gate.
     */
    @Test
    fun googleSignInSendsNewUserToProfileAndKnownUserOn() {
        val profile = googleSignIn()
        assertEquals(newProfile, profile.cls())
        val user = Firebase.auth.currentUser!!
        assertEquals("Ann", profile!!.getStringExtra("name"))
        assertEquals("ann@example.com", profile.getStringExtra("email"))
        assertEquals(user.photoUrl.toString(), profile.getStringExtra("profileUrl"))
        db("Users/${user.uid}").setValue(mapOf("uid" to user.uid))
        assertEquals(gps, googleSignIn().cls())
    }

    @Test
    fun phoneButtonStartsPhoneLogin() {
        val login = buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<View>(R.id.phone_sign_in_btn).performClick()
        assertEquals(PhoneLoginActivity::class.java.name, nextStarted().cls())
    }

    /**
     * Covers a new phone user through to a saved profile, a returning phone user going to the
     * gate, and cancelling the flow.
     */
    @Test
    fun phoneSignInRoutesByProfileAndCancelCloses() {
        val controller = buildActivity(PhoneLoginActivity::class.java).setup()
        // Creating the phone screen starts the sign-in flow at once.
        val flow = nextStarted()!!
        controller.recreate()
        // After recreation, the flow is not started a second time.
        assertNull(nextStarted())
        var phone = controller.get()
        val started = signInThrough(phone, flow, "phone" to "+15550100")
        assertEquals(newProfile, started.cls())
        val profile = buildActivity(NewUserProfileActivity::class.java, started).setup().get()
        fun type(id: Int, text: String) = profile.findViewById<EditText>(id).setText(text)
        type(R.id.new_user_name_edt, "Sam")
        type(R.id.new_user_email_edt, "sam@example.org")
        // The saved phone is the typed digits with "+91" in front: typing 5550100 stores
        // +915550100, whatever number was used to sign in.
        type(R.id.new_user_phone_edt, "5550100")
        profile.findViewById<CheckBox>(R.id.check_box).isChecked = true
        profile.findViewById<View>(R.id.new_user_confirm_btn).performClick()
        idle()
        val uid = Firebase.auth.uid!!
        // The image is stored at Profile_Images/<uid>/<uid> under the app's firebase_storage
        // folder, and the record holds that file's uri.
        val stored = File(app.filesDir, "firebase_storage/Profile_Images/$uid/$uid")
        assertEquals(
            mapOf("uid" to uid, "name" to "Sam", "email" to "sam@example.org",
                "image" to Uri.fromFile(stored).toString(), "phone" to "+915550100"),
            value("Users/$uid")
        )
        assertEquals(gps, nextStarted().cls())
        phone = buildActivity(PhoneLoginActivity::class.java).setup().get()
        assertEquals(gps, signInThrough(phone, nextStarted()!!, "phone" to "+15550100").cls())
        // With a record now present, the returning phone user goes to the gate and the phone
        // screen finishes.
        assertTrue(phone.isFinishing)
        phone = buildActivity(PhoneLoginActivity::class.java).setup().get()
        // Cancelling the flow closes the phone screen without routing anywhere.
        shadowOf(phone).receiveResult(nextStarted()!!, RESULT_CANCELED, null)
        assertTrue(phone.isFinishing)
        assertNull(nextStarted())
    }

    /**
     * The gate first asks for both location permissions; once they are granted it opens the
     * dashboard and finishes. A second gate, with the permissions already held, forwards
     * immediately.
     */
    @Test
    fun locationGateAsksThenGoesToDashboard() {
        val gate = buildActivity(GPSPermissionActivity::class.java).setup().get()
        val asked = shadowOf(gate).lastRequestedPermission
        assertEquals(location.toList(), asked.requestedPermissions.toList())
        // Robolectric records the permission request as a started intent with this action.
        assertEquals(ACTION_REQUEST_PERMISSIONS, nextStarted()!!.action)
        grant(*location)
        // 0 is PackageManager.PERMISSION_GRANTED for each permission.
        gate.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0, 0))
        assertEquals(DashboardActivity::class.java.name, nextStarted().cls())
        assertTrue(gate.isFinishing)
        buildActivity(GPSPermissionActivity::class.java).setup()
        assertEquals(DashboardActivity::class.java.name, nextStarted().cls())
    }

    /**
     * After a denial, the dialog's positive button opens the app's system settings when no
     * rationale is due; with a rationale due, it asks for the permissions again.
     */
    @Test
    fun deniedLocationOffersSettingsOrAsksAgain() {
        val gate = buildActivity(GPSPermissionActivity::class.java).setup().get()
        val asked = shadowOf(gate).lastRequestedPermission
        // Discards the permission-request intent, so the next started intent read is the one from
        // the dialog.
        nextStarted()
        fun denyThenAccept() {
            // -1 is PackageManager.PERMISSION_DENIED.
            gate.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(-1, -1))
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(BUTTON_POSITIVE).performClick()
            idle()
        }
        denyThenAccept()
        val settings = nextStarted()!!
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        // The settings screen targets this app through a package: uri.
        assertEquals(Uri.fromParts("package", app.packageName, null), settings.data)
        location.forEach { shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(it, true) }
        denyThenAccept()
        // A new request record shows the permissions were requested again.
        assertNotSame(asked, shadowOf(gate).lastRequestedPermission)
    }

    /**
     * After a blocked upload, the dialog closes and nothing is written; a retry then uploads the
     * photo, writes the full record and routes on.
     */
    @Test
    fun newProfileUploadsPhotoWritesUserAndGoesOn() {
        val profile = buildActivity(NewUserProfileActivity::class.java, googleSignIn()).setup().get()
        val photo = profile.findViewById<ImageView>(R.id.new_user_profile_iv)
        // Waits for the account photo from the profileUrl extra, since the save needs an image.
        await { photo.drawable != null }
        // Stored as +912025550100 once the "+91" prefix is added.
        profile.findViewById<EditText>(R.id.new_user_phone_edt).setText("2025550100")
        profile.findViewById<CheckBox>(R.id.check_box).isChecked = true
        val blocked = blockUploads("Profile_Images")
        profile.findViewById<View>(R.id.new_user_confirm_btn).performClick()
        idle()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertNull(value("Users"))
        blocked.delete()
        profile.findViewById<View>(R.id.new_user_confirm_btn).performClick()
        idle()
        val uid = Firebase.auth.uid!!
        val stored = File(app.filesDir, "firebase_storage/Profile_Images/$uid/$uid")
        // A non-empty file shows real image bytes were uploaded.
        assertTrue(stored.length() > 0)
        assertEquals(
            mapOf("uid" to uid, "name" to "Ann", "email" to "ann@example.com",
                "image" to Uri.fromFile(stored).toString(), "phone" to "+912025550100"),
            value("Users/$uid")
        )
        assertEquals(gps, nextStarted().cls())
        assertTrue(profile.isFinishing)
    }

    /**
     * Each confirm shows only the first failing check, in the order name, email, phone, consent
     * checkbox and image. The empty profileUrl leaves no image, so the image check is reached
     * last.
     */
    @Test
    fun newProfileChecksInOrder() {
        signIn("u1")
        val intent = Intent(app, NewUserProfileActivity::class.java)
            .putExtra("name", "").putExtra("email", "").putExtra("profileUrl", "")
        val profile = buildActivity(NewUserProfileActivity::class.java, intent).setup().get()
        fun confirm(): CharSequence? {
            profile.findViewById<View>(R.id.new_user_confirm_btn).performClick()
            return ShadowToast.getTextOfLatestToast()
        }
        fun type(id: Int, text: String) = profile.findViewById<EditText>(id).setText(text)
        assertEquals(profile.getString(R.string.name_empty), confirm())
        type(R.id.new_user_name_edt, "Ann")
        assertEquals(profile.getString(R.string.email_empty), confirm())
        type(R.id.new_user_email_edt, "ann@example.com")
        assertEquals(profile.getString(R.string.phone_empty), confirm())
        type(R.id.new_user_phone_edt, "2025550100")
        assertEquals(profile.getString(R.string.confirm_checkbox), confirm())
        profile.findViewById<CheckBox>(R.id.check_box).isChecked = true
        assertEquals(profile.getString(R.string.no_image_selected), confirm())
        idle()
        // No step of a failed check writes a record.
        assertNull(value("Users"))
    }

    /**
     * Leaving the new-profile screen, by the toolbar's navigation button or by back, signs the
     * user out and finishes the screen.
     */
    @Test
    fun leavingNewProfileDeletesAccount() {
        val intent = Intent(app, NewUserProfileActivity::class.java)
        signIn("u1")
        var profile = buildActivity(NewUserProfileActivity::class.java, intent).setup().get()
        // The toolbar's navigation icon is its first ImageButton child.
        profile.findViewById<Toolbar>(R.id.new_user_toolbar).children.first { it is ImageButton }.performClick()
        idle()
        assertNull(Firebase.auth.currentUser)
        assertTrue(profile.isFinishing)
        signIn("u1")
        profile = buildActivity(NewUserProfileActivity::class.java, intent).setup().get()
        profile.onBackPressed()
        idle()
        assertNull(Firebase.auth.currentUser)
        assertTrue(profile.isFinishing)
    }
}

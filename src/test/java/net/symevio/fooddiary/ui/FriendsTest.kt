/*
 * Drives the follow tab, the invite screen and another user's profile through Robolectric.
 * Accounts are written straight into the database, and phone contacts come from a local content
 * provider registered under the contacts authority. Each test signs in, seeds Users records and
 * registers contacts before building the screen. It then clicks rows and buttons and checks three
 * things: what the rows show, what lands under Follows or Reports, and which activity was started
 * next.
 */
package net.symevio.fooddiary.ui

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.telephony.TelephonyManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import net.symevio.fooddiary.R
import net.symevio.fooddiary.app
import net.symevio.fooddiary.db
import net.symevio.fooddiary.value
import net.symevio.fooddiary.grant
import net.symevio.fooddiary.idle
import net.symevio.fooddiary.nextStarted
import net.symevio.fooddiary.signIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Contacts provider that answers every query with the same two-column cursor of display name and
 * number. It ignores the URI, projection, selection and sort order, and accepts no inserts,
 * updates or deletes.
 */
private class FriendsContacts : ContentProvider() {
    /**
     * Name and number pairs, one cursor row each; it starts empty, so a provider whose rows were
     * never set returns an empty cursor.
     */
    var rows = listOf<Pair<String, String>>()
    override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(arrayOf(Phone.DISPLAY_NAME, Phone.NUMBER)).apply { rows.forEach { addRow(arrayOf(it.first, it.second)) } }
    override fun onCreate() = true
    override fun getType(u: Uri): String? = null
    override fun insert(u: Uri, v: ContentValues?): Uri? = null
    override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
    override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class FriendsTest {
    /**
     * Sets the SIM country to gb, the region the tests' local-format numbers are read against,
     * grants contact access and registers the provider with the given rows.
     */
    private fun contacts(vararg rows: Pair<String, String>) {
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setSimCountryIso("gb")
        grant(Manifest.permission.READ_CONTACTS)
        // The rows go onto the instance that was just created, so they are what the app's contact
        // queries receive.
        Robolectric.buildContentProvider(FriendsContacts::class.java).create(ContactsContract.AUTHORITY).get().rows = rows.toList()
    }

    private fun user(uid: String, phone: String, name: String) =
        db("Users/$uid").setValue(mapOf("uid" to uid, "phone" to phone, "name" to name, "email" to "$uid@x.org"))

    /**
     * Only children currently laid out are returned, which is every row for these short lists.
     */
    private fun rows(list: RecyclerView) = (0 until list.childCount).map { list.getChildAt(it) }
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Notification permission is granted before setup so the dashboard starts with it already
     * held. The follow tab is then selected and pending database callbacks are run so its list is
     * filled.
     */
    private fun followTab() = Robolectric.buildActivity(DashboardActivity::class.java).also {
        grant(Manifest.permission.POST_NOTIFICATIONS)
    }.setup().get().also {
        it.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_follow_user
        idle()
    }

    /**
     * Opens the invite screen and lets its contact and database loads finish before the rows are
     * read.
     */
    private fun invite() = Robolectric.buildActivity(InviteActivity::class.java).setup().get().also { idle() }

    @Test
    fun followFriends() {
        signIn("me", phone = "+447700900000")
        user("u1", "+447700900001", "Ann")
        contacts("Ann" to "+447700900001")
        val activity = followTab()
        val row = rows(activity.findViewById(R.id.user_rv)).single()
        assertEquals("Ann", row.text(R.id.find_name_tv))
        val follow = row.findViewById<TextView>(R.id.follow_btn)
        assertEquals("Follow", follow.text.toString())
        follow.performClick(); idle()
        // A follow writes both directions: the follower's following entry and the followed user's
        // followers entry.
        assertEquals(true, value("Follows/me/following/u1"))
        assertEquals(true, value("Follows/u1/followers/me"))
        assertEquals("Following", follow.text.toString())
        follow.performClick(); idle()
        // Unfollowing removes both entries, and with nothing else left the whole Follows node
        // reads as null.
        assertNull(value("Follows"))
        // Tapping the row itself opens that user's profile, passing the uid as the "uid" extra.
        row.performClick()
        val profile = nextStarted()!!
        assertEquals(UserProfileActivity::class.java.name, profile.component!!.className)
        assertEquals("u1", profile.getStringExtra("uid"))
        activity.findViewById<View>(R.id.find_fab).performClick()
        assertEquals(InviteActivity::class.java.name, nextStarted()!!.component!!.className)
    }

    @Test
    fun followListStopsListeningWhenItsViewGoes() {
        signIn("me", phone = "+447700900000")
        user("u1", "+447700900001", "Ann")
        contacts("Ann" to "+447700900001")
        val activity = followTab()
        val list = activity.findViewById<RecyclerView>(R.id.user_rv)
        val follow = rows(list).single().findViewById<TextView>(R.id.follow_btn)
        // Switching to settings removes the follow tab's view. The database changes written after
        // that must not reach the old button or list: the button still reads Follow, and the
        // removed user does not hide the list.
        activity.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_settings
        idle()
        db("Follows/me/following/u1").setValue(true)
        db("Users/u1").removeValue()
        idle()
        assertEquals("Follow", follow.text.toString())
        assertEquals(View.VISIBLE, list.visibility)
    }

    @Test
    fun contactNumbersAreNormalisedAndMatched() {
        signIn("me", phone = "+447700900000")
        user("me", "+447700900000", "Me")
        user("a", "+447700900001", "Ann")
        user("b", "+15550001111", "Bob")
        user("c", "+15550002222", "Cy")
        // Cases covered: Ann in local format and again in spaced international form, which must
        // count once; spaced and dashed +1 numbers; Cy's number with no country code, which under
        // gb does not match +15550002222; the user's own number; an empty number; a number with no
        // digits.
        contacts("Ann" to "(7700) 900-001", "Ann again" to "+44 7700 900001", "Bob" to "+1 555-000-1111",
            "Cy" to "555 000 2222", "Me" to "7700 900000", "Nobody" to "", "Dashes" to "--")
        // The follow list holds only matched users other than the signed-in one, with Ann once; Cy
        // and the empty or digitless entries are left out.
        assertEquals(listOf("Bob", "Ann"), rows(followTab().findViewById(R.id.user_rv)).map { it.text(R.id.find_name_tv) })
        // The invite list has one row per usable contact. Ann's two entries fold into one row
        // shown as Ann, matched contacts read In use, and unmatched Cy is offered Invite.
        assertEquals(listOf("Ann" to "In use", "Bob" to "In use", "Cy" to "Invite"),
            rows(invite().findViewById(R.id.invite_rv)).map { it.text(R.id.invite_name_tv) to it.text(R.id.invite_status_btn) })
    }

    @Test
    fun inviteContacts() {
        signIn("me", phone = "+447700900000")
        user("u1", "+447700900001", "Ann")
        contacts("Ann" to "+447700900001", "Zed" to "+447700900009")
        val (ann, zed) = rows(invite().findViewById(R.id.invite_rv))
        assertEquals("In use", ann.text(R.id.invite_status_btn))
        // Tapping In use only shows a toast; no activity is started.
        ann.findViewById<View>(R.id.invite_status_btn).performClick()
        assertNull(nextStarted())
        assertEquals("In use", ShadowToast.getTextOfLatestToast())
        assertEquals("Zed" to "Invite", zed.text(R.id.invite_name_tv) to zed.text(R.id.invite_status_btn))
        // Tapping Invite starts a chooser wrapping a plain-text share whose text is the store
        // description string.
        zed.findViewById<View>(R.id.invite_status_btn).performClick()
        val chooser = nextStarted()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND to "text/plain", share.action to share.type)
        assertEquals(app.getString(R.string.playstore_desc), share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun someonesProfileCanBeReported() {
        signIn("me")
        user("u1", "+447700900001", "Ann")
        val activity = Robolectric.buildActivity(UserProfileActivity::class.java,
            Intent(app, UserProfileActivity::class.java).putExtra("uid", "u1")).setup().get()
        idle()
        val name = activity.findViewById<EditText>(R.id.user_name_edt)
        // On someone else's profile the name is shown but cannot be edited, and the confirm button
        // is hidden.
        assertEquals("Ann" to false, name.text.toString() to name.isEnabled)
        assertEquals("u1@x.org", activity.findViewById<EditText>(R.id.user_email_edt).text.toString())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.user_confirm_btn).visibility)
        activity.findViewById<View>(R.id.user_report_btn).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val message = dialog.findViewById<EditText>(R.id.edt_report)
        // A message of only spaces counts as empty: nothing is written under Reports and the
        // empty_field toast shows.
        message.setText("   ")
        dialog.findViewById<View>(R.id.btn_send).performClick(); idle()
        assertNull(value("Reports"))
        assertEquals(app.getString(R.string.empty_field), ShadowToast.getTextOfLatestToast())
        // The stored message is trimmed, so " fake account " is saved as "fake account".
        message.setText(" fake account ")
        dialog.findViewById<View>(R.id.btn_send).performClick(); idle()
        // Exactly one report is pushed, and its key field must equal its database key. The
        // timestamp is removed before the map comparison and checked separately as a Long.
        val (key, report) = (value("Reports") as Map<String, Map<String, Any>>).entries.single()
        assertEquals(mapOf("key" to key, "sendUid" to "me", "receiveUid" to "u1", "message" to "fake account"),
            report - "timestamp")
        assertTrue(report["timestamp"] is Long)
        // A successful send closes the report dialog.
        assertFalse(dialog.isShowing)
    }
}

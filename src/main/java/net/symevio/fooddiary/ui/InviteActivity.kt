/*
 * Builds the invite list in two steps. getContactList reads every phone row from the contacts
 * provider into normalised Contact entries with no duplicates. markInstalled then reads the whole
 * "Users" node once and flags matches, and showContacts hands the list to the adapter. Reading
 * contacts needs READ_CONTACTS. Without it, onCreate asks through EasyPermissions, whose answer
 * comes back through onRequestPermissionsResult to onPermissionsGranted or onPermissionsDenied. A
 * denial still ends in showContacts, with an empty list.
 */
package net.symevio.fooddiary.ui

import android.Manifest
import android.os.Bundle
import android.provider.ContactsContract
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.firebase.auth.ktx.auth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import com.vmadalin.easypermissions.EasyPermissions
import dagger.hilt.android.AndroidEntryPoint
import net.symevio.fooddiary.R
import net.symevio.fooddiary.adapter.InviteAdapter
import net.symevio.fooddiary.databinding.ActivityInviteBinding
import net.symevio.fooddiary.model.Contact
import net.symevio.fooddiary.util.Constants
import net.symevio.fooddiary.util.Permissions

/**
 * Lists the device's contacts; a contact whose number belongs to a user under "Users" is marked as
 * already using the app, everyone else can be invited.
 */
@AndroidEntryPoint
class InviteActivity : AppCompatActivity(), EasyPermissions.PermissionCallbacks {

    private lateinit var binding: ActivityInviteBinding
    private lateinit var mAdapter: InviteAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityInviteBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupActionBar()

        mAdapter = InviteAdapter(this)
        binding.inviteRv.layoutManager = LinearLayoutManager(this)
        binding.inviteRv.adapter = mAdapter

        if (Permissions.hasContactPermission(this)) {
            getContactList()
        } else {
            // This is the only request this activity makes, so the callbacks below do not need to
            // check the request code.
            EasyPermissions.requestPermissions(
                this,
                getString(R.string.contacts_permission_desc),
                CONTACT_REQUEST,
                Manifest.permission.READ_CONTACTS
            )
        }
    }

    private fun setupActionBar() {
        setSupportActionBar(binding.toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_black_color_back)
            title = getString(R.string.invite_friends)
        }
        binding.toolbar.setNavigationOnClickListener { finish() }
    }

    /**
     * Numbers are normalised as FollowUserFragment does, so they compare equal to the stored
     * "phone" of users. Each number is kept once, and the signed-in user's own number is skipped.
     */
    private fun getContactList() {
        val countryISO = Constants.getCountryISO(this)
        val contacts = ArrayList<Contact>()
        // When query returns null, use is skipped and the empty list still goes on to
        // markInstalled.
        contentResolver.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null
        )?.use { phones ->
            while (phones.moveToNext()) {
                val name =
                    phones.getString(phones.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME))
                val phone =
                    phones.getString(phones.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER))
                // Example with dial code "+1": "(555) 123-4567" loses its spaces, dashes and
                // brackets to become "5551234567", and since it lacks a leading "+" it becomes
                // "+15551234567".
                var phone1 = phone.replace(" ", "")
                phone1 = phone1.replace("-", "")
                phone1 = phone1.replace("(", "")
                phone1 = phone1.replace(")", "")
                // A number made only of separators ends up empty; skipping it also keeps phone1[0]
                // below from failing.
                if (phone1.isEmpty()) continue
                if (phone1[0].toString() != "+") {
                    // When getCountryISO gives "" for an unknown country, the number keeps no "+"
                    // and can match only a stored phone written the same way.
                    phone1 = countryISO + phone1
                }
                // The own number is compared in its normalised form. A signed-out user has a null
                // number, so no contact is skipped. The none check scans the list for each row.
                if (phone1 != Firebase.auth.currentUser?.phoneNumber
                    && contacts.none { it.phone == phone1 }
                ) {
                    // A null display name falls back to the number, so every row has some label.
                    contacts.add(Contact(name ?: phone1, phone1, ""))
                }
            }
        }
        markInstalled(contacts)
    }

    /**
     * One read of "Users": a contact whose number a user has is marked installed and shows that
     * user's picture.
     */
    private fun markInstalled(contacts: ArrayList<Contact>) {
        Firebase.database.getReference("Users")
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    // Every user is checked against every contact, so when two users share a
                    // number, the picture of the last one read wins.
                    snapshot.children.forEach { user ->
                        val phone = "${user.child("phone").value}"
                        contacts.filter { it.phone == phone }.forEach {
                            it.isInstalled = true
                            // A missing image gives "" rather than the text "null" that the
                            // template would produce.
                            it.image = "${user.child("image").value ?: ""}"
                        }
                    }
                    showContacts(contacts)
                }

                override fun onCancelled(error: DatabaseError) {
                    // A failed read still lists the contacts, just with none marked as installed.
                    showContacts(contacts)
                }
            })
    }

    private fun showContacts(contacts: ArrayList<Contact>) {
        mAdapter.setData(contacts)
        // The empty text shows whenever the list is empty, whether no numbers were read or the
        // permission was denied.
        binding.inviteEmptyTv.visibility = if (contacts.isEmpty()) View.VISIBLE else View.GONE
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
        getContactList()
    }

    /**
     * Without contacts there is nothing to list; the empty text says so.
     */
    override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
        showContacts(ArrayList())
    }

    companion object {
        private const val CONTACT_REQUEST = 200
    }
}

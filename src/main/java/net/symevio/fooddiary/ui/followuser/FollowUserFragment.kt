/*
 * Finds which of the device's contacts have accounts in the Firebase "Users" node, and lists them.
 * onViewCreated sets up the list and checks the contacts permission. Once the permission is
 * granted, getContactList reads every phone entry, strips its formatting, adds a country prefix
 * and drops the signed-in user's own number. It then passes the distinct numbers to
 * getUserDetails, which keeps a live listener on Users ordered by phone, rebuilds userList from
 * each snapshot and switches between the list and the empty message. Permission results go through
 * EasyPermissions, a permanent denial leads to the app settings page, and the listener is removed
 * in onDestroyView.
 */
package net.symevio.fooddiary.ui.followuser

import android.content.ActivityNotFoundException
import android.content.ContentResolver
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.ktx.auth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import com.vmadalin.easypermissions.EasyPermissions
import dagger.hilt.android.AndroidEntryPoint
import net.symevio.fooddiary.R
import net.symevio.fooddiary.databinding.FragmentFollowUserBinding
import net.symevio.fooddiary.model.UserObj
import net.symevio.fooddiary.ui.InviteActivity
import net.symevio.fooddiary.util.Constants
import net.symevio.fooddiary.util.Permissions

/**
 * Hilt entry point that also receives the EasyPermissions callbacks for the contacts request.
 */
@AndroidEntryPoint
class FollowUserFragment : Fragment(R.layout.fragment_follow_user), EasyPermissions.PermissionCallbacks {

    private lateinit var binding: FragmentFollowUserBinding
    private lateinit var mAuth: FirebaseAuth

    private lateinit var contactList: ArrayList<UserObj>
    /**
     * The same instance is handed to the adapter in onViewCreated, so it is changed in place and
     * the adapter is notified; it is never replaced.
     */
    private lateinit var userList: ArrayList<UserObj>

    private lateinit var mAdapter: FollowUserAdapter
    /**
     * Created once with the fragment and not reset in onViewCreated, so numbers gathered by
     * earlier calls of getContactList stay in it.
     */
    private val phoneList = ArrayList<String>()

    /**
     * Kept so onDestroyView can detach the Users listener; it stays null while no query has been
     * started.
     */
    private var databaseListener: ValueEventListener? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding = FragmentFollowUserBinding.bind(view)

        mAuth = Firebase.auth

        Log.d("tag", "onViewCreated: ${mAuth.currentUser?.phoneNumber}")

        contactList = ArrayList()
        userList = ArrayList()
        mAdapter = FollowUserAdapter(requireContext(), userList)
        binding.userRv.layoutManager = LinearLayoutManager(requireContext())
        binding.userRv.adapter = mAdapter

        binding.findEmptyTv.visibility = View.GONE

        binding.findFab.setOnClickListener {
            startActivity(Intent(requireContext(), InviteActivity::class.java))
        }

        // Either loads the contacts now or waits for onPermissionsGranted.
        checkContactPermission()
    }


    private fun checkContactPermission(){
        if (Permissions.hasContactPermission(requireContext())) {
            getContactList()
        } else {
            Permissions.requestContactPermissionFragment(this)
        }
    }

    private fun getContactList() {
        val countryISO = Constants.getCountryISO(requireContext())
        val cr: ContentResolver = requireActivity().contentResolver
        val phones = cr.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            null,
            null,
            null,
            null
        )
        // Each row of the Phone content URI is one phone number, so a contact with two numbers
        // gives two rows and two entries.
        while (phones!!.moveToNext()) {
            val name =
                phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME))
            val phone =
                phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
            // Strips spaces, hyphens and parentheses, so "(555) 123-4567" becomes "5551234567";
            // dots and other symbols are left in place.
            var normalizedPhone = phone.replace(" ", "")
            normalizedPhone = normalizedPhone.replace("-", "")
            normalizedPhone = normalizedPhone.replace("(", "")
            normalizedPhone = normalizedPhone.replace(")", "")


            // A number without a leading "+" gets the country prefix from Constants, so local and
            // international entries can compare equal. An empty number just gets the prefix.
            if (!normalizedPhone.startsWith("+")) {
                normalizedPhone = countryISO + normalizedPhone
            }


            val user = UserObj("", normalizedPhone, name, "", "")
            // Compares against the signed-in user's number as Firebase holds it, so the user's own
            // entry is dropped only if it normalizes to exactly that string.
            if (user.phone != mAuth.currentUser!!.phoneNumber){
                contactList.add(user)
                phoneList.add(user.phone)
            }
        }
        // distinct() keeps the first occurrence of each number, so a number saved under two
        // contacts, or collected by an earlier call, is matched only once.
        val finalList = phoneList.distinct()
        Log.d("tag", "getContactList: ${finalList}")
        // With no numbers, no query starts, the listener stays null, and the empty message stays
        // hidden as set in onViewCreated.
        if (finalList.isNotEmpty()) {
            getUserDetails(finalList)
        }

        // The cursor is closed only after the loop and the query have run.
        phones.close()
    }

    private fun getUserDetails(contactPhones: List<String>) {
        val reference: DatabaseReference = Firebase.database.reference.child("Users")
        val query: Query = reference.orderByChild("phone")
        // addValueEventListener returns the listener it was given. That listener fires once now
        // and again on every change under Users, until it is removed.
        databaseListener = query.addValueEventListener(object: ValueEventListener{
            override fun onDataChange(snapshot: DataSnapshot) {
                // Each snapshot rebuilds the list from scratch, so repeated callbacks do not pile
                // up entries.
                userList.clear()
                if (snapshot.exists()){
                    snapshot.children.forEach {
                        // A missing child turns into the string "null" through the template, so
                        // such a record matches no contact number.
                        val uid = "${it.child("uid").value}"
                        val phone = "${it.child("phone").value}"
                        var name = ""
                        var email = ""
                        var image = ""
                        // contactPhones is distinct, so each user record is added at most once.
                        for (contactPhone in contactPhones){
                            // Also skips the signed-in account by uid, on top of the phone filter
                            // in getContactList.
                            if (contactPhone == phone && uid != mAuth.uid){
                                val userPhone = if (it.child("phone").value != null) it.child("phone").value.toString() else ""
                                name = if (it.child("name").value != null) it.child("name").value.toString() else ""
                                email = if (it.child("email").value != null) it.child("email").value.toString() else ""
                                image = if (it.child("image").value != null) it.child("image").value.toString() else ""
                                // The record's key, not its uid child, becomes the UserObj id.
                                val user = UserObj(it.key!!,userPhone, name, email, image)
                                userList.add(user)
                            }
                        }

                    }
                    Log.d("tag", "onDataChange: $userList")
                    mAdapter.notifyDataSetChanged()
                }
                // Shows the list when at least one match was found, and the empty message
                // otherwise; this branch also runs when the Users node does not exist.
                if (userList.size >= 1){
                    binding.userRv.visibility = View.VISIBLE
                    binding.findEmptyTv.visibility = View.GONE
                }else{
                    binding.userRv.visibility = View.GONE
                    binding.findEmptyTv.visibility = View.VISIBLE
                }

            }

            override fun onCancelled(error: DatabaseError) {
                System.out.print(error.message)
                // Shows the database error text to the user.
                Toast.makeText(requireContext(), error.message, Toast.LENGTH_SHORT).show()
            }

        })

    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // EasyPermissions routes the result to onPermissionsGranted or onPermissionsDenied below.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {

        getContactList()
    }

    override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
        // When the permission is permanently denied, no system prompt can appear, so the user is
        // sent toward settings; otherwise the request is made again.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            showSettingsDialog()
        } else {
            Permissions.requestContactPermissionFragment(this)
        }
    }

    /**
     * Offers a way to the App Info page once the contacts permission can no longer be requested
     * in-app.
     */
    private fun showSettingsDialog() {
        // Initialize a new instance of alert dialog builder object
        val builder: AlertDialog.Builder = AlertDialog.Builder(requireContext())

        // Set a title for alert dialog
        builder.setTitle(getString(R.string.need_permissions))

        // Set the message for alert dialog
        builder.setMessage(getString(R.string.contacts_permission_desc))

        // Set the alert dialog yes button click listener
        builder.setPositiveButton(getString(R.string.goto_settings)) { _: DialogInterface, _: Int ->
            /*
                On clicking yes, open application permission in app settings
                So the user can grant the permissions there
            */
            openSettings()
        }

        // Set the alert dialog no button click listener
        builder.setNegativeButton(getString(R.string.cancel)) { dialog: DialogInterface, _: Int ->
            /*
                Dismiss the alert dialog when user click no button
                So the alert dialog go away
            */
            dialog.dismiss()
        }

        // Finally, make the alert dialog using builder
        val dialog: AlertDialog = builder.create()

        // Display the alert dialog on user interface
        dialog.show()
    }

    private fun openSettings() {

        try {
            //Open the specific App Info page:
            val intent: Intent =
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)

            // A "package" URI carrying this app's package name selects this app's own details
            // page.
            intent.data = Uri.fromParts("package", requireContext().packageName, null)
            startActivityForResult(intent, 101)
        } catch (e: ActivityNotFoundException) {
            // When no activity handles the intent, the error is only printed and nothing is shown
            // to the user.
            e.printStackTrace()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The Users listener ends with the view it fills. Taking the adapter off recycles the rows,
        // which removes their follow listeners.
        databaseListener?.let {
            // Detaches the stored listener through a query built with the same path and ordering
            // as the one in getUserDetails.
            Firebase.database.reference.child("Users").orderByChild("phone").removeEventListener(it)
        }
        // Detaches the adapter from the RecyclerView of the view being destroyed.
        binding.userRv.adapter = null
        if (databaseListener != null)
            databaseListener = null
    }

}

/*
 * Collects a new user's name, email and phone, uploads the profile picture shown on screen to
 * Firebase Storage, then writes a record under Users/<uid> in the Realtime Database and moves on
 * to GPSPermissionActivity. The confirm button goes through onClick to registerUser, which
 * validates the form and hands off to uploadImageToStorage. Its callbacks chain three async steps:
 * upload, download-URL lookup, then database write. countryCode is shared state: the country
 * picker listener keeps it current and registerUser reads it to build fullNumber. Leaving by the
 * toolbar arrow or the back key runs deleteUser, which deletes the signed-in Firebase account.
 */
package net.symevio.fooddiary.ui

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.google.firebase.auth.ktx.auth
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.ktx.storage
import dagger.hilt.android.AndroidEntryPoint
import java.io.ByteArrayOutputStream
import java.util.HashMap
import net.symevio.fooddiary.R
import net.symevio.fooddiary.databinding.ActivityNewUserProfileBinding
import net.symevio.fooddiary.databinding.DialogLayoutBinding

@AndroidEntryPoint
class NewUserProfileActivity : AppCompatActivity(), View.OnClickListener {
    /**
     * Set in onCreate; every view access goes through it, so nothing may touch it before that
     * point.
     */
    private lateinit var binding: ActivityNewUserProfileBinding
    /**
     * Created only in showLoadingDialog, which runs when an upload starts; the upload callbacks
     * dismiss it, and reading it before any upload would throw for an uninitialized lateinit.
     */
    lateinit var loadingDialog: AlertDialog

    /**
     * Filled from the intent extras in onCreate, then overwritten from the form in registerUser.
     */
    var name = ""
    var email = ""
    private var profileImage = ""

    private var phone = ""
    private var countryCode = ""
    /**
     * Country code plus phone as typed, e.g. "+1" and "5550100" give "+15550100"; it is stored as
     * the record's "phone" value.
     */
    var fullNumber = ""

    /**
     * A user must already be signed in: its uid names both the storage path and the database key.
     */
    val mAuth = Firebase.auth

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityNewUserProfileBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupActionBar()
        setupHyperLink()

        binding.newUserConfirmBtn.setOnClickListener(this)

        // Seeds the code from the picker's default country, so fullNumber has a prefix even if the
        // user never changes country; the listener below keeps it current.
        countryCode = "+" + binding.ccp.selectedCountryCode
        Log.d("tag", "countryCode: $countryCode")
        binding.ccp.setOnCountryChangeListener {
            Log.d("tag", "onCreate: ${it.phoneCode}")
            countryCode = "+" + it.phoneCode
            Log.d("tag", "countryCode: $countryCode")
        }

        // Fields are filled from the intent only when it carries "email" (the Google way in);
        // then "name" and "profileUrl" must also be present, or the !! throws. Without it (the
        // phone way in) the user types them and the layout's placeholder picture is uploaded.
        if (intent.hasExtra("email")) {
            name = intent.getStringExtra("name")!!
            email = intent.getStringExtra("email")!!
            profileImage = intent.getStringExtra("profileUrl")!!

            Glide.with(this).load(profileImage).into(binding.newUserProfileIv)

            binding.newUserNameEdt.setText(name)
            binding.newUserNameEdt.isEnabled = false

            binding.newUserEmailEdt.setText(email)
            binding.newUserEmailEdt.isEnabled = false
        }
    }

    private fun setupActionBar() {
        setSupportActionBar(binding.newUserToolbar)
        // Non-null here because the toolbar was just installed as the action bar.
        val actionBar = supportActionBar!!
        actionBar.title = getString(R.string.new_user)

        actionBar.setDisplayHomeAsUpEnabled(true)
        actionBar.setHomeAsUpIndicator(R.drawable.ic_black_color_back)

        // Navigating up does not just close the screen: deleteUser removes the signed-in account
        // and, only on success, signs out and closes every activity in the task.
        binding.newUserToolbar.setNavigationOnClickListener { deleteUser() }
    }

    private fun deleteUser() {
        // Throws if nobody is signed in. If deletion fails, nothing here signs out or closes the
        // screen.
        val user = mAuth.currentUser!!
        user.delete().addOnCompleteListener { task ->
            if (task.isSuccessful) {
                mAuth.signOut()
                finishAffinity()
            }
        }
    }

    override fun onClick(v: View?) {
        // Only the confirm button is registered with this listener, so only its id is handled.
        when (v!!.id) {
            R.id.new_user_confirm_btn -> registerUser()
        }
    }

    private fun setupHyperLink() {
        // Links in the terms text only open on tap with this movement method; the text itself must
        // carry link spans.
        binding.termText.movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * Checks run in order and stop at the first failure with a toast. The upload starts only when
     * all fields are set, the box is ticked and the picture is shown.
     */
    private fun registerUser() {
        // The name is taken as typed, while email and phone are trimmed, so a name of only spaces
        // passes the empty check below.
        name = binding.newUserNameEdt.text.toString()
        email = binding.newUserEmailEdt.text.toString().trim()
        phone = binding.newUserPhoneEdt.text.toString().trim()
        // Phone is checked only for being non-empty; no format or length check is made.
        fullNumber = countryCode + phone

        Log.d("tag", "fullNumber: $fullNumber")

        if (TextUtils.isEmpty(name)) {
            Toast.makeText(this, getString(R.string.name_empty), Toast.LENGTH_SHORT).show()
            return
        }

        if (TextUtils.isEmpty(email)) {
            Toast.makeText(this, getString(R.string.email_empty), Toast.LENGTH_SHORT).show()
            return
        }

        if (TextUtils.isEmpty(phone)) {
            Toast.makeText(this, getString(R.string.phone_empty), Toast.LENGTH_SHORT).show()
            return
        }

        if (!binding.checkBox.isChecked) {
            Toast.makeText(this, getString(R.string.confirm_checkbox), Toast.LENGTH_SHORT).show()
            return
        }

        // The upload reads the shown picture, which is missing while it loads or when it failed.
        if (binding.newUserProfileIv.drawable !is BitmapDrawable) {
            Toast.makeText(this, getString(R.string.no_image_selected), Toast.LENGTH_SHORT).show()
            return
        }

        uploadImageToStorage()
    }

    private fun uploadImageToStorage() {
        showLoadingDialog()

        val storageRef = Firebase.storage.reference.child("Profile_Images")
        // Path is Profile_Images/<uid>/<uid>, so a second upload by the same user replaces the
        // first.
        val ref = storageRef.child(mAuth.uid.toString())
            .child(mAuth.uid.toString())
        // registerUser has checked that the view holds a BitmapDrawable.
        val drawable = binding.newUserProfileIv.drawable as BitmapDrawable
        val bitmap = drawable.bitmap
        val byteArrayOutputStream = ByteArrayOutputStream()
        // Full-quality JPEG of whatever the view shows, either the Glide-loaded Google picture or
        // the layout placeholder.
        bitmap!!.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream)
        val data = byteArrayOutputStream.toByteArray()

        val uploadTask = ref.putBytes(data)
        uploadTask.addOnFailureListener { e ->
            val msg = e.message
            System.out.print(msg)
            loadingDialog.dismiss()
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
        }.addOnSuccessListener {
            // The stored record needs a public download URL rather than the storage path, so a
            // second request for it follows the upload.
            val uriTask = it.metadata!!.reference!!.downloadUrl
            uriTask.addOnSuccessListener { uri ->
                loadingDialog.dismiss()
                val downloadUrl = uri.toString()

                // updateChildren writes only these five keys under Users/<uid> and leaves any
                // other children there unchanged.
                val map = HashMap<String, Any>()
                map["uid"] = mAuth.currentUser!!.uid
                map["name"] = name
                map["email"] = email
                map["image"] = downloadUrl
                map["phone"] = fullNumber

                // The loading dialog is already dismissed at this point, so a failed write only
                // shows a toast and leaves the form open for another try.
                Firebase.database.getReference("Users")
                    .child(mAuth.uid!!)
                    .updateChildren(map)
                    .addOnSuccessListener {
                        Toast.makeText(
                            this@NewUserProfileActivity,
                            getString(R.string.update_success),
                            Toast.LENGTH_SHORT
                        ).show()
                        // Finishing after the start means back from the next screen does not
                        // return to this form.
                        startActivity(
                            Intent(
                                this@NewUserProfileActivity,
                                GPSPermissionActivity::class.java
                            )
                        )
                        finish()
                    }.addOnFailureListener { e ->
                        Toast.makeText(this, e.message, Toast.LENGTH_SHORT).show()
                    }
            }.addOnFailureListener { e ->
                loadingDialog.dismiss()
                // If the URL lookup fails, the dialog closes and the error is only logged; the
                // user sees no message.
                Log.d("tag", "uploadImageToStorage: " + e.message)
            }
        }
    }

    /**
     * Builds a new dialog on each call and replaces the field's reference with it.
     */
    private fun showLoadingDialog() {
        val builder = AlertDialog.Builder(this)
            .setTitle(getString(R.string.loading))
        val layoutDialogBinding = DialogLayoutBinding.inflate(LayoutInflater.from(this))
        builder.setView(layoutDialogBinding.root)
        loadingDialog = builder.create()
        loadingDialog.show()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        Log.d("tag", "onBackPressed: ")
        // deleteUser runs asynchronously, and super closes this screen right away; the sign-out
        // and finishAffinity follow only if the deletion later succeeds.
        deleteUser()
        super.onBackPressed()
    }
}

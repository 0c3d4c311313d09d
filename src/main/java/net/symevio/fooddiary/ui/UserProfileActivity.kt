/*
 * Shows one user's profile read from the Realtime Database node Users/<uid> and switches between
 * an edit mode for the signed-in owner and a read-only mode with a report button for everyone
 * else. onCreate takes the uid extra and triggers a single read whose callback picks the mode by
 * comparing the stored uid with the current auth uid. Tapping the image runs a permission check,
 * then the crop activity, whose result lands in onActivityResult and sets mSelectedUri and the
 * preview. Confirm validates the fields, then either uploads the preview as JPEG to Storage before
 * writing name, email and image, or writes name and email alone. Both write paths show
 * loadingDialog first and close this screen for DashboardActivity on success.
 */
package net.symevio.fooddiary.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import coil.load

import com.canhub.cropper.CropImage
import com.canhub.cropper.CropImageView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.ktx.auth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.ktx.storage
import com.vmadalin.easypermissions.EasyPermissions

import dagger.hilt.android.AndroidEntryPoint

import java.io.ByteArrayOutputStream
import java.util.HashMap

import net.symevio.fooddiary.R
import net.symevio.fooddiary.databinding.ActivityUserProfileBinding
import net.symevio.fooddiary.databinding.DialogLayoutBinding
import net.symevio.fooddiary.databinding.ReportLayoutBinding
import net.symevio.fooddiary.util.Constants
import net.symevio.fooddiary.util.Permissions

/**
 * One onClick serves all three buttons by dispatching on view id, and EasyPermissions reports
 * permission outcomes back through the callback methods at the end of the class.
 */
@AndroidEntryPoint
class UserProfileActivity : Hilt_UserProfileActivity(), View.OnClickListener, EasyPermissions.PermissionCallbacks {

    /**
     * Set only after a successful crop; non-null makes updateUser take the upload path, and
     * getFileExtension requires it to be non-null.
     */
    private var mSelectedUri: Uri? = null
    private val mAuth: FirebaseAuth = Firebase.auth
    /**
     * The viewed profile's uid from the "uid" extra; without that extra it stays empty and no
     * profile is loaded.
     */
    private var userID: String = ""
    /**
     * Copied from the text fields in updateUser and read later by updateUserDatabase and the
     * upload callbacks, so they must be set before either write runs.
     */
    var name: String = ""
    var email: String = ""

    /**
     * Assigned only in showLoadingDialog; each dismiss path belongs to a method that called
     * showLoadingDialog first.
     */
    private lateinit var loadingDialog: AlertDialog
    private lateinit var binding: ActivityUserProfileBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The binding must exist before setupActionBar, which reads binding.toolbar.
        binding = ActivityUserProfileBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupActionBar()
        if (intent.hasExtra("uid")) {
            userID = intent.getStringExtra("uid").toString()
            Log.d("tag", "onCreate: $userID")
            getUserDetail(userID)
        }
        binding.apply {
            imageSelectIv.setOnClickListener(this@UserProfileActivity)
            userReportBtn.setOnClickListener(this@UserProfileActivity)
            userConfirmBtn.setOnClickListener(this@UserProfileActivity)
        }
    }

    /**
     * Reads once and does not listen for later changes; when the node does not exist the callback
     * leaves the screen as inflated.
     */
    private fun getUserDetail(userID: String) {

        Firebase.database.getReference("Users").child(userID)
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    if (snapshot.exists()) {
                        // A missing child gives the text "null", because toString is called on a
                        // null value.
                        val uid = snapshot.child("uid").value.toString()
                        val image = snapshot.child("image").value.toString()
                        val name = snapshot.child("name").value.toString()
                        val email = snapshot.child("email").value.toString()
                        val phone = snapshot.child("phone").value.toString()
                        // Requires a signed-in user; a null current user throws on the comparison
                        // below.
                        val currentUser = mAuth.currentUser
                        // the owner of the profile may edit it, others may only report it
                        if (uid == currentUser!!.uid) {
                            // Owner mode: only the name is editable, email and phone are locked,
                            // and the picture picker and confirm button are shown in place of
                            // report.
                            binding.apply {
                                imageSelectIv.visibility = View.VISIBLE
                                userProfileIv.load(image) {
                                    error(R.drawable.profile_placeholder)
                                }
                                userNameEdt.setText(name)
                                userNameEdt.isEnabled = true
                                userEmailEdt.setText(email)
                                userEmailEdt.isEnabled = false
                                userPhoneEdt.setText(Constants.formattedPhoneNumber(this@UserProfileActivity, phone))
                                userPhoneEdt.isEnabled = false
                                userReportBtn.visibility = View.GONE
                                userConfirmBtn.visibility = View.VISIBLE
                            }
                        } else {
                            // Visitor mode: every field is read-only and only the report button is
                            // offered.
                            binding.apply {
                                imageSelectIv.visibility = View.GONE
                                userProfileIv.load(image) {
                                    error(R.drawable.profile_placeholder)
                                }
                                userNameEdt.setText(name)
                                userNameEdt.isEnabled = false
                                userEmailEdt.setText(email)
                                userEmailEdt.isEnabled = false
                                userPhoneEdt.setText(Constants.formattedPhoneNumber(this@UserProfileActivity, phone))
                                userPhoneEdt.isEnabled = false
                                userReportBtn.visibility = View.VISIBLE
                                userConfirmBtn.visibility = View.GONE
                            }
                        }
                    }
                }

                // A cancelled read only shows the error message; the fields stay as inflated.
                override fun onCancelled(error: DatabaseError) {
                    Toast.makeText(this@UserProfileActivity, error.message, Toast.LENGTH_SHORT).show()
                }

            })

    }

    private fun setupActionBar() {
        setSupportActionBar(binding.toolbar)
        supportActionBar?.let { actionBar ->
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setHomeAsUpIndicator(R.drawable.ic_black_color_back)
        }
        // The toolbar's back arrow closes this screen without saving.
        binding.toolbar.setNavigationOnClickListener {
            finish()
        }

    }

    override fun onClick(v: View?) {
        // Views outside the three ids fall through with no action.
        when (v!!.id) {
            R.id.user_report_btn -> {
                showReportDialog(userID)
            }
            R.id.image_select_iv -> {
                checkStoragePermission()
            }
            R.id.user_confirm_btn -> {
                updateUser()
            }
        }
    }

    /**
     * When permission is missing the request result comes back through onRequestPermissionsResult,
     * which routes to onPermissionsGranted or onPermissionsDenied.
     */
    private fun checkStoragePermission() {
        if (Permissions.hasStoragePermission(this)) {
            pickCropImage()
        } else {
            Permissions.requestStoragePermission(this)
        }
    }

    /**
     * Crops to a 1:1 oval; the result returns to onActivityResult under
     * CROP_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    private fun pickCropImage() {
        CropImage.activity()
            .setAspectRatio(1, 1)
            .setCropShape(CropImageView.CropShape.OVAL)
            .start(this@UserProfileActivity)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled crop leaves mSelectedUri and the current preview unchanged.
        if (resultCode == RESULT_OK) {
            if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                val result = CropImage.getActivityResult(data)
                mSelectedUri = result!!.uri
                // The upload later compresses this view's drawable, not the file at the URI, so
                // the preview is what gets stored.
                binding.userProfileIv.setImageURI(mSelectedUri)
            }
        }
    }

    /**
     * hisUid is the profile being viewed; the report records it as receiveUid next to the sender's
     * own uid.
     */
    private fun showReportDialog(hisUid: String) {
        val builder = AlertDialog.Builder(this)

        val binding = ReportLayoutBinding.inflate(layoutInflater)
        builder.setView(binding.root)

        val dialog = builder.create()

        binding.btnSend.setOnClickListener {

            val message = binding.edtReport.text.toString().trim()

            // Whitespace-only text is empty after trim; the toast shows and the dialog stays open
            // for another try.
            if (TextUtils.isEmpty(message)) {
                Toast.makeText(this, getString(R.string.empty_field), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            val databases = FirebaseDatabase.getInstance()
            val reference: DatabaseReference = databases.getReference("Reports")

            //create report node
            val key = reference.push().key.toString()

            val reportsHashMap = HashMap<String, Any?>()
            reportsHashMap["key"] = key
            // Requires a signed-in user; a null auth uid throws here.
            reportsHashMap["sendUid"] = mAuth.uid!!
            reportsHashMap["receiveUid"] = hisUid
            reportsHashMap["message"] = message
            // Milliseconds from the device clock, not a server time.
            reportsHashMap["timestamp"] = System.currentTimeMillis()

            reference.child(key).setValue(reportsHashMap)
                .addOnSuccessListener {
                    Toast.makeText(this, getString(R.string.sent_success), Toast.LENGTH_SHORT).show()
                }.addOnFailureListener {
                    print(it.message)
                    Toast.makeText(this, it.message, Toast.LENGTH_SHORT).show()
                }

            // Runs as soon as the write is started, not when it completes. The success or failure
            // toast can appear after the dialog is gone.
            dialog.dismiss()
        }

        binding.btnCancel.setOnClickListener {
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * Checks run in order and the first failure only shows its toast; for example, a blank name
     * with a picture present gives name_empty and nothing is written.
     */
    private fun updateUser() {
        name = binding.userNameEdt.text.toString()
        email = binding.userEmailEdt.text.toString()
        if (binding.userProfileIv.drawable == null) {
            Toast.makeText(this, getString(R.string.no_image_selected), Toast.LENGTH_SHORT).show()
        } else if (TextUtils.isEmpty(name)) {
            Toast.makeText(this, getString(R.string.name_empty), Toast.LENGTH_SHORT).show()
        } else if (TextUtils.isEmpty(email)) {
            Toast.makeText(this, getString(R.string.email_empty), Toast.LENGTH_SHORT).show()
        } else {
            // A freshly cropped image needs its Storage link before the database write; otherwise
            // the stored image value is left as it was.
            if (mSelectedUri != null) {
                uploadImageToStorage()
            } else {
                updateUserDatabase()
            }
        }
    }

    /**
     * updateChildren merges, so image, phone and uid under the node stay untouched. It writes
     * under the auth uid, which equals the viewed uid because confirm is shown only in owner mode.
     */
    private fun updateUserDatabase() {
        showLoadingDialog()
        val hashMap = HashMap<String, Any?>()
        hashMap["name"] = name
        hashMap["email"] = email

        Firebase.database.getReference("Users").child(mAuth.uid!!)
            .updateChildren(hashMap)
            .addOnSuccessListener {
                Toast.makeText(this, getString(R.string.update_success), Toast.LENGTH_SHORT).show()
                // The dialog is dismissed before finish so it is not left attached to a finishing
                // activity.
                startActivity(Intent(this, DashboardActivity::class.java))
                loadingDialog.dismiss()
                finish()
            }.addOnFailureListener {
                print(it.message)
                loadingDialog.dismiss()
                Toast.makeText(this, it.message, Toast.LENGTH_SHORT).show()
            }
    }

    private fun uploadImageToStorage() {
        showLoadingDialog()
        // The path is Profile_Images/<uid>/<uid>.<ext>, e.g. uid "abc" with a PNG source gives
        // Profile_Images/abc/abc.png, and a source of unknown type gives abc.jpg, as the bytes are
        // JPEG. Another upload with the same extension replaces the old file.
        val fileReference: StorageReference = Firebase.storage.reference
            .child("Profile_Images")
            .child(mAuth.uid.toString())
            .child("${mAuth.uid}." + (getFileExtension() ?: "jpg"))

        // Assumes the preview holds a BitmapDrawable; quality 100 keeps the JPEG at maximum
        // quality.
        val bitmap: Bitmap = (binding.userProfileIv.drawable as BitmapDrawable).bitmap
        val baos = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos)

        // Three steps chain here: upload bytes, fetch the download URL, then write the profile; a
        // failure at any step dismisses the loading dialog and shows its message.
        fileReference.putBytes(baos.toByteArray())
            .addOnFailureListener {
                print(it.message)
                loadingDialog.dismiss()
                Toast.makeText(this, it.message, Toast.LENGTH_SHORT).show()
            }.addOnSuccessListener {
                it.metadata!!.reference!!.downloadUrl.addOnSuccessListener { uri ->
                    val downloadLink: String = uri.toString()

                    val firebaseDatabase: FirebaseDatabase = Firebase.database
                    val reference: DatabaseReference = firebaseDatabase.getReference("Users")

                    val hashMap = HashMap<String, Any?>()
                    hashMap["name"] = name
                    hashMap["email"] = email
                    // Unlike updateUserDatabase, this map also replaces the image value with the
                    // new download link.
                    hashMap["image"] = downloadLink

                    reference.child(mAuth.uid!!)
                        .updateChildren(hashMap)
                        .addOnSuccessListener {
                            Toast.makeText(this, getString(R.string.update_success), Toast.LENGTH_SHORT).show()
                            startActivity(Intent(this, DashboardActivity::class.java))
                            loadingDialog.dismiss()
                            finish()
                        }.addOnFailureListener { e->
                            print(e.message)
                            loadingDialog.dismiss()
                            Toast.makeText(this, e.message, Toast.LENGTH_SHORT).show()
                        }

                }.addOnFailureListener {
                    loadingDialog.dismiss()
                    Toast.makeText(this, it.message, Toast.LENGTH_SHORT).show()
                }
            }

    }

    /**
     * Maps the URI's content type to an extension, for example "image/png" to "png"; it returns
     * null when the type is unknown or has no mapping, and the caller then falls back to "jpg".
     */
    private fun getFileExtension(): String? {
        val mimeTypeMap = MimeTypeMap.getSingleton()
        return mimeTypeMap.getExtensionFromMimeType(contentResolver.getType(mSelectedUri!!))
    }

    /**
     * Each call builds a new dialog and replaces the field, so only the latest one can be
     * dismissed through loadingDialog.
     */
    private fun showLoadingDialog() {
        val builder = AlertDialog.Builder(this)
            .setTitle(getString(R.string.loading))

        val binding = DialogLayoutBinding.inflate(LayoutInflater.from(this))
        builder.setView(binding.root)

        loadingDialog = builder.create()
        loadingDialog.show()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Hands the raw result to EasyPermissions, which calls back onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    /**
     * A grant resumes the flow the tap started by opening the cropper directly.
     */
    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
        pickCropImage()
    }

    override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
        // After a permanent denial the system no longer prompts, so the user is sent toward
        // settings; otherwise the request is shown again.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            showSettingsDialog()
        } else {
            Permissions.requestStoragePermission(this)
        }

    }

    /**
     * Offers the app settings page as the only way forward once the system will no longer show the
     * permission prompt.
     */
    private fun showSettingsDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.need_permissions))
        builder.setMessage(this.getString(R.string.storage_permission_desc))
        builder.setPositiveButton(getString(R.string.goto_settings)) { _, _ ->
            openSettings()
        }
        builder.setNegativeButton(getString(R.string.cancel)) { dialog, _ ->
            dialog.dismiss()
        }
        builder.show()
    }

    private fun openSettings() {
        try {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            // The package URI with this app's name makes the intent open this app's own details
            // page.
            val uri: Uri = Uri.fromParts("package", packageName, null)
            intent.data = uri
            startActivityForResult(intent, 101)
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }
    }

}

/*
 * Lets a signed-in user build a food post from up to three cropped images, a restaurant name, a
 * description, a date and time, a map-picked address and a rating, then saves it to the Firebase
 * Realtime Database and notifies followers. Clicks are routed through onClick. The date field
 * chains a date picker into a time picker. The location field checks location services and
 * permission before launching the map screen through addressLauncher. The image button checks
 * storage permission before opening the crop activity, whose result arrives in onActivityResult
 * and is appended to mediaUriList. sendPost validates the form, starts loading follower tokens,
 * compresses and uploads each image to Firebase Storage, and writes the post once every download
 * URL has arrived; after a successful write, createNotification sends one message per collected
 * token, using the key loaded in onStart.
 */
package net.symevio.fooddiary.ui

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.canhub.cropper.CropImage
import com.canhub.cropper.CropImageView
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.ktx.auth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.ktx.storage
import com.vmadalin.easypermissions.EasyPermissions
import dagger.hilt.android.AndroidEntryPoint
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.symevio.fooddiary.R
import net.symevio.fooddiary.adapter.MediaAdapter
import net.symevio.fooddiary.api.ApiService
import net.symevio.fooddiary.databinding.ActivityAddPostBinding
import net.symevio.fooddiary.databinding.DialogLayoutBinding
import net.symevio.fooddiary.fcm.Data
import net.symevio.fooddiary.fcm.FirebaseCloudMessage
import net.symevio.fooddiary.model.UserObj
import net.symevio.fooddiary.util.Permissions
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Acts as its own click listener and EasyPermissions callback target, so a granted permission
 * resumes the action that asked for it.
 */
@AndroidEntryPoint
class AddPostActivity : AppCompatActivity(), View.OnClickListener,
    EasyPermissions.PermissionCallbacks {
    private lateinit var binding: ActivityAddPostBinding
    /**
     * Created only by showLoadingDialog; sendPost shows it before any upload starts, and the
     * upload and write listeners dismiss it.
     */
    private lateinit var dialog: AlertDialog
    /**
     * Captured once in onCreate and used only to seed the pickers' initial values; the moment the
     * user chooses lives in newCalendar.
     */
    private lateinit var mCalendar: Calendar
    private lateinit var mAuth: FirebaseAuth
    /**
     * Created inside the date picker callback; sendPost reads its time as the post timestamp,
     * relying on the date field having been filled through the picker.
     */
    private lateinit var newCalendar: Calendar
    private lateinit var mediaAdapter: MediaAdapter

    private var fusedLocationProviderClient: FusedLocationProviderClient? = null
    /**
     * Coordinates returned by the map screen; they stay 0.0 until an address is picked and are
     * saved with the post.
     */
    private var mLatitude = 0.0
    private var mLongitude = 0.0
    /**
     * Loaded from the database in onStart and placed in the Authorization header of each
     * notification request.
     */
    private var serverKey: String? = null

    /**
     * Holds cropped image URIs as strings; the adapter is built on this same list, so adding to it
     * and notifying the adapter updates the image strip.
     */
    private val mediaUriList: ArrayList<String> = ArrayList()
    /**
     * Counts images whose download URL has come back for the current post; reset at the start of
     * each upload run.
     */
    private var totalMediaUploaded: Int = 0
    private val mediaIdList = ArrayList<String>()

    /**
     * Filled by getUserInfo and used in the notification body; stays empty if the lookup has not
     * returned.
     */
    private var userName = ""
    /**
     * Both lists are filled asynchronously by getFollowers and getUserTokens, and both are cleared
     * at the start of each post attempt.
     */
    private val userUidList: ArrayList<String> = ArrayList()
    private val tokenList: ArrayList<String> = ArrayList()

    /**
     * Receives the map screen's result: the address text fills the location field and the
     * coordinates are kept for the post map; a result that is not RESULT_OK leaves the previous
     * values.
     */
    private val addressLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == RESULT_OK) {
                it.data!!.apply {
                    val address = getStringExtra("address")
                    mLatitude = getDoubleExtra("latitude", 0.0)
                    mLongitude = getDoubleExtra("longitude", 0.0)

                    binding.etLocation.setText(address)
                    Log.d("tag", "addressLauncher: $address, $mLongitude, $mLatitude")
                }
            }
        }

    /**
     * Builds the view, wires the media list into a horizontal RecyclerView and starts the one-shot
     * lookup of the current user's name.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAddPostBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupActionBar()

        mAuth = Firebase.auth
        fusedLocationProviderClient =
            LocationServices.getFusedLocationProviderClient(this)
        mCalendar = Calendar.getInstance()

        mediaAdapter = MediaAdapter(mediaUriList)
        binding.postRv.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        binding.postRv.adapter = mediaAdapter

        // All four clickable views route to onClick, which dispatches on the view id.
        binding.pickImageBtn.setOnClickListener(this)
        binding.dateEt.setOnClickListener(this)
        binding.etLocation.setOnClickListener(this)
        binding.postIv.setOnClickListener(this)

        getUserInfo()
    }

    /**
     * Queries Users for records whose uid field equals the signed-in uid; with several matches the
     * last one's name wins, and no match leaves userName empty.
     */
    private fun getUserInfo() {
        val usersDb = Firebase.database.reference.child("Users")
        val query = usersDb.orderByChild("uid").equalTo(Firebase.auth.uid)
        query.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                for (child in snapshot.children) {
                    val user = child.getValue(UserObj::class.java)
                    userName = user!!.name
                }
            }

            override fun onCancelled(error: DatabaseError) {}
        })
    }

    private fun setupActionBar() {
        setSupportActionBar(binding.toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_black_color_back)
        }
        binding.toolbar.setNavigationOnClickListener {
            finish()
        }
    }

    /**
     * Shows the item count against the three-image limit, e.g. two images give "2/3", then lets
     * updateEmptyImageView replace the label when the list is empty.
     */
    fun updateText() {
        binding.pickImageBtn.text = "${mediaAdapter.itemCount}/3"
        updateEmptyImageView()
    }

    /**
     * With no images the placeholder appears and the button label becomes "MAX 3", overwriting any
     * count text.
     */
    private fun updateEmptyImageView() {
        if (mediaAdapter.itemCount > 0) {
            binding.emptyTv.visibility = View.GONE
        } else {
            binding.emptyTv.visibility = View.VISIBLE
            binding.pickImageBtn.text = "MAX 3"
        }
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            // Two dialogs run in sequence: the date callback creates newCalendar and only then
            // opens the time picker, so cancelling the time picker leaves newCalendar with a date
            // while the field stays unchanged.
            R.id.date_et -> {
                //open date picker
                DatePickerDialog(this, { _, year, month, day ->
                    newCalendar = Calendar.getInstance()
                    newCalendar.set(Calendar.YEAR, year)
                    // The picker's month is zero-based, like Calendar.MONTH, so it is stored
                    // unchanged.
                    newCalendar.set(Calendar.MONTH, month)
                    newCalendar.set(Calendar.DAY_OF_MONTH, day)

                    TimePickerDialog(
                        this,
                        { _, hour, minute ->
                            newCalendar.set(Calendar.HOUR_OF_DAY, hour)
                            newCalendar.set(Calendar.MINUTE, minute)

                            // Formats as abbreviated month, day and year, then 12-hour time with
                            // an AM/PM marker, in the device locale.
                            val myFormat = "MMM d yyyy, h:mm a"
                            val sdf = SimpleDateFormat(myFormat, Locale.getDefault())

                            val date = sdf.format(newCalendar.timeInMillis)
                            binding.dateEt.setText(date)
                        },
                        mCalendar[Calendar.HOUR_OF_DAY],
                        mCalendar[Calendar.MINUTE], false
                    ).show()

                }, mCalendar[Calendar.YEAR], mCalendar[Calendar.MONTH], mCalendar[Calendar.DAY_OF_MONTH]).show()
            }

            // When location services are off, the user is sent to system settings instead of the
            // map, and the tap must be repeated afterwards.
            R.id.et_location -> {
                if (!isLocationEnabled()) {
                    Toast.makeText(this, getString(R.string.location_notice), Toast.LENGTH_SHORT)
                        .show()
                    startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                } else {
                    getLocationPermission()
                }
            }

            R.id.pick_image_btn -> {
                getStoragePermission()
            }

            R.id.post_iv -> {
                sendPost()
            }
        }
    }

    /**
     * With permission the map screen opens at once; otherwise the request result comes back
     * through onRequestPermissionsResult to onPermissionsGranted or onPermissionsDenied.
     */
    private fun getLocationPermission() {
        if (Permissions.hasLocationPermission(this)) {
            addressLauncher.launch(
                Intent(this, MapActivity2::class.java)
            )
            return
        }
        Permissions.requestLocationPermissionActivity(this)
    }

    private fun getStoragePermission() {
        if (Permissions.hasStoragePermission(this)) {
            pickCropImage()
            return
        }
        Permissions.requestStoragePermission(this)
    }

    /**
     * Opens the crop screen with a square 1:1 frame; its result is delivered to onActivityResult
     * under CropImage's request code.
     */
    private fun pickCropImage() {
        CropImage.activity()
            .setAspectRatio(1, 1)
            .setCropShape(CropImageView.CropShape.RECTANGLE)
            .start(this)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only successful crop results are handled; other request codes, including the settings
        // screen's 101, fall through.
        if (resultCode == RESULT_OK && requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val result = CropImage.getActivityResult(data)
            val uri = result!!.uri

            // The three-image cap is checked after cropping, so a fourth crop is discarded once
            // the user finishes it.
            if (mediaAdapter.itemCount >= 3) {
                Toast.makeText(this, getString(R.string.max_3),
                    Toast.LENGTH_SHORT).show()
                return
            } else {
                // Appending to the shared list and calling notifyDataSetChanged redraws the whole
                // strip; the label then reads, e.g., "1/3" after the first image.
                mediaUriList.add(uri.toString())
                mediaAdapter.notifyDataSetChanged()

                binding.pickImageBtn.text = "${mediaAdapter.itemCount}/3"
                updateEmptyImageView()
                return
            }
        }
    }

    private fun sendPost() {
        // Checks run in order, and the first failing one shows its toast and returns, so the user
        // sees one message at a time; a zero rating counts as missing.
        when {
            mediaUriList.size == 0 -> {
                Toast.makeText(this, getString(R.string.add_images), Toast.LENGTH_SHORT)
                    .show()
                return
            }

            binding.addNameEt.text.toString().isEmpty() -> {
                Toast.makeText(this, getString(R.string.enter_restaurant_name), Toast.LENGTH_SHORT)
                    .show()
                return
            }

            binding.addDescEt.text.toString().isEmpty() -> {
                Toast.makeText(this, getString(R.string.enter_description), Toast.LENGTH_SHORT)
                    .show()
                return
            }

            binding.dateEt.text.toString().isEmpty() -> {
                Toast.makeText(this, getString(R.string.select_date_and_time), Toast.LENGTH_SHORT)
                    .show()
                return
            }

            binding.etLocation.text.toString().isEmpty() -> {
                Toast.makeText(this, getString(R.string.select_address), Toast.LENGTH_SHORT).show()
                return
            }

            binding.ratingBar.rating == 0f -> {
                Toast.makeText(this, getString(R.string.add_rating), Toast.LENGTH_SHORT).show()
                return
            }
        }
        // Starts the follower and token lookups in the background; they fill tokenList while the
        // uploads run, and createNotification later sends to the tokens present at that moment.
        getFollowers()

        val postsDb = Firebase.database.reference.child("Posts")
        // push() generates a key on the client without writing anything; the same key names the
        // post node and its Storage folder.
        val newPostPushId = postsDb.push().key.toString()
        val newPostDb = postsDb.child(newPostPushId)
        val newPostMap = HashMap<String, Any>()

        newPostMap["publisher"] = Firebase.auth.uid.toString()
        newPostMap["postId"] = newPostPushId
        newPostMap["timestamp"] = newCalendar.timeInMillis
        newPostMap["location"] = binding.etLocation.text.toString()
        newPostMap["latitude"] = mLatitude
        newPostMap["longitude"] = mLongitude
        newPostMap["rating"] = binding.ratingBar.rating
        newPostMap["name"] = binding.addNameEt.text.toString()
        newPostMap["description"] = binding.addDescEt.text.toString()

        // The dialog is shown and the post button disabled before uploads start, so a second tap
        // cannot start another run; both are undone on failure.
        showLoadingDialog(this)
        binding.postIv.isEnabled = false

        if (mediaUriList.isNotEmpty()) {
            totalMediaUploaded = 0
            mediaUriList.forEach { mediaUri ->
                val mediaId = newPostDb.child("media").push().key.toString()
                mediaIdList.add(mediaId)

                val filePath = Firebase.storage.reference
                    .child("Posts").child(newPostPushId).child(mediaId)

                // The image is decoded and recompressed on the calling thread before putBytes
                // starts the upload.
                val uploadTask = filePath.putBytes(uriToCompressByte(Uri.parse(mediaUri)))
                // Rethrowing the upload failure skips the download-URL step and passes the failure
                // on to the completion listener.
                uploadTask.continueWithTask { task ->
                    if (!task.isSuccessful) {
                        task.exception?.let {
                            throw it
                        }
                    }
                    filePath.downloadUrl
                }.addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        val downloadUri = task.result
                        // A key containing slashes makes updateChildren write a nested path, so
                        // each URL lands at media/<mediaId> under the post in the same single
                        // write.
                        newPostMap["/media/$mediaId/"] = downloadUri.toString()
                        totalMediaUploaded++

                        if (totalMediaUploaded == mediaUriList.size) {
                            updateDatabaseWithNewPost(newPostDb, newPostMap)
                        }
                    } else {
                        // A failed upload ends this attempt, so the user can post again.
                        Log.d("tag", "Failed: ${task.exception}")
                        dialog.dismiss()
                        binding.postIv.isEnabled = true
                        Toast.makeText(this, task.exception?.message, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        } else {
            updateDatabaseWithNewPost(newPostDb, newPostMap)
        }
    }

    /**
     * Reads the keys under Follows/<uid>/followers as follower uids, then looks up each one's
     * token; an absent node leaves both lists empty.
     */
    private fun getFollowers() {
        userUidList.clear()
        tokenList.clear()
        val followDb = Firebase.database.reference.child("Follows")
        followDb.child(mAuth.currentUser!!.uid).child("followers")
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    if (snapshot.exists()) {
                        snapshot.children.forEach {
                            val userUid = it.key
                            Log.d("tag", "onDataChange: $userUid")
                            userUid?.let {
                                userUidList.add(it)
                            }
                        }
                        getUserTokens(userUidList)
                    }
                }

                override fun onCancelled(error: DatabaseError) {
                    Log.d("tag", "onCancelled: ${error.message}")
                }

            })
    }

    /**
     * Issues one read per uid; results arrive independently, and only users whose record exists
     * add a token, stored as the string form of its value.
     */
    private fun getUserTokens(userUidList: ArrayList<String>) {
        userUidList.forEach {
            Firebase.database.reference.child("Users").child(it)
                .addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onDataChange(snapshot: DataSnapshot) {
                        if (snapshot.exists()) {
                            val token = snapshot.child("token").value
                            Log.d("tag", "Token: $token")
                            tokenList.add(token.toString())
                        }
                    }

                    override fun onCancelled(error: DatabaseError) {
                        Log.d("tag", "onCancelled: ${error.message}")
                    }
                })
        }
    }

    /**
     * Opens the URI through the content resolver, decodes it to a Bitmap and re-encodes it as JPEG
     * at quality 70, returning the bytes for upload.
     */
    private fun uriToCompressByte(selectedFileUri: Uri?): ByteArray {
        var imageStream: InputStream? = null
        try {
            imageStream = contentResolver.openInputStream(selectedFileUri!!)!!
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // use closes the input stream once decoding finishes.
        val bitmap: Bitmap = imageStream.use { BitmapFactory.decodeStream(it) }
        val outputStream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, outputStream)
        val byteArray = outputStream.toByteArray()
        try {
            outputStream.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return byteArray
    }

    /**
     * Writes all collected fields in one updateChildren call; success notifies followers and
     * closes the screen, while failure re-enables the post button so the user can retry.
     */
    private fun updateDatabaseWithNewPost(
        newPostDb: DatabaseReference,
        newPostMap: HashMap<String, Any>
    ) {
        newPostDb.updateChildren(newPostMap).addOnCompleteListener { task ->
            //final step
            dialog.dismiss()
            if (task.isSuccessful) {
                Toast.makeText(this, getString(R.string.update_success), Toast.LENGTH_SHORT).show()
                createNotification()
                finish()
            } else {
                binding.postIv.isEnabled = true
                Toast.makeText(this, task.exception?.message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Builds a Retrofit client whose base URL comes from a system property with a default, then
     * posts one message per token.
     */
    private fun createNotification() {
        val retrofit = Retrofit.Builder()
            .baseUrl(System.getProperty("fooddiary.fcm.url", "https://fcm.googleapis.com/"))
            .addConverterFactory(
                GsonConverterFactory.create())
            .build()
        val service = retrofit.create(ApiService::class.java)

        // The payload carries a title, a body of the form "name : alert text", and the sender's
        // uid.
        val data = Data(getString(R.string.new_post),
            "$userName : ${getString(R.string.new_post_alert)}", Firebase.auth.uid!!)

        if (tokenList.size > 0) {
            tokenList.forEach {
                val pushNotification = FirebaseCloudMessage(it, data)
                val headersMap = HashMap<String, String>()
                headersMap["Content-Type"] = "application/json"
                headersMap["Authorization"] = "key=$serverKey"
                // Each send runs in its own coroutine on the IO dispatcher, not tied to this
                // activity, so it continues after finish(); only IOException is caught and logged.
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        val response = service.sendNotification(headersMap, pushNotification)
                        if (response.isSuccessful) {
                            Log.d("tag", "success: ${response.code()}")
                        } else {
                            Log.d("tag", "not success: ${response.code()}")
                        }
                    } catch (e: IOException) {
                        Log.d("tag", "not sent: ${e.message}")
                    }
                }
            }
        }
    }

    private fun isLocationEnabled(): Boolean {
        //this function will return to us the state of the location service
        //if the gps or the network provider is enabled then it will return true otherwise it will return false
        val locationManager: LocationManager =
            getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(
            LocationManager.NETWORK_PROVIDER
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        if (fusedLocationProviderClient != null) {
            fusedLocationProviderClient = null
        }
    }

    //sample loading dialog
    private fun showLoadingDialog(context: Context) {
        // Each call creates a new dialog and replaces the field, so the listeners dismiss the most
        // recent one.
        val builder = AlertDialog.Builder(context).setTitle(context.getString(R.string.loading))
        val binding = DialogLayoutBinding.inflate(LayoutInflater.from(context))
        builder.setView(binding.root)

        dialog = builder.create()
        dialog.show()
    }

    /**
     * Forwards the system result to EasyPermissions, which calls onPermissionsGranted or
     * onPermissionsDenied with the same request code.
     */
    override fun onRequestPermissionsResult(requestCode: Int
                                            , permissions: Array<out String>
                                            , grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    /**
     * Resumes the action that triggered the request: storage opens the cropper, and location opens
     * the map screen.
     */
    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
        if (requestCode == Permissions.STORAGE_CODE) {
            pickCropImage()
        }
        if (requestCode == Permissions.LOCATION_CODE) {
            addressLauncher.launch(Intent(this, MapActivity2::class.java))
        }
    }

    /**
     * A permanent denial shows a dialog leading to app settings; otherwise the same permission is
     * requested again.
     */
    override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            when (requestCode) {
                Permissions.STORAGE_CODE -> {
                    val desc = getString(R.string.storage_permission_desc)
                    showSettingsDialog(desc)
                }

                Permissions.LOCATION_CODE -> {
                    val desc = getString(R.string.location_permission_desc)
                    showSettingsDialog(desc)
                }
            }
            Log.d("tag", "onPermissionsDenied: $requestCode")
        } else {
            when (requestCode) {
                Permissions.STORAGE_CODE -> {
                    Permissions.requestStoragePermission(this)
                }

                Permissions.LOCATION_CODE -> {
                    Permissions.requestLocationPermissionActivity(this)
                }
            }
        }
    }

    private fun showSettingsDialog(message: String) {
        val builder = AlertDialog.Builder(this)
        builder.apply {
            setTitle(getString(R.string.need_permissions))
            setMessage(message)
            setPositiveButton(getString(R.string.goto_settings)) { _, _ ->
                openSettings()
            }
            setNegativeButton(getString(R.string.cancel)) { dialog, _ ->
                dialog.dismiss()
            }
        }
        builder.show()
    }

    /**
     * Opens this app's details page in system settings, identified by a package URI;
     * onActivityResult does not handle the 101 request code.
     */
    private fun openSettings() {
        try {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            val uri = Uri.fromParts("package", packageName, null)
            intent.data = uri
            startActivityForResult(intent, 101)
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }
    }

    /**
     * Reads the server_key node once; on success its value is stored as a string for the
     * notification header, and a failure leaves the previous value.
     */
    private fun getServerKey() {
        val dbServerKey = Firebase.database.getReference("server_key")
        dbServerKey.get().addOnSuccessListener {
            serverKey = it.value.toString()
            Log.d("tag", "getServerKey: loaded")
        }.addOnFailureListener {
        }
    }

    /**
     * Reloads the key each time the screen starts, and only when a user is signed in.
     */
    override fun onStart() {
        super.onStart()
        if (mAuth.currentUser != null) {
            getServerKey()
        }
    }
}

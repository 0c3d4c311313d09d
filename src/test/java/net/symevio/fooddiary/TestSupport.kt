package net.symevio.fooddiary

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import java.io.File
import java.time.Duration
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import org.robolectric.Shadows.shadowOf

/* Shared by the tests: accounts and data go in through the stand-ins' own stores. */

val app: Application get() = ApplicationProvider.getApplicationContext()

/** Signs [uid] in as the FirebaseUI stand-in does, by writing the auth stand-in's record. */
fun signIn(uid: String, phone: String? = null, email: String? = null, name: String? = null) {
    app.getSharedPreferences("firebase_auth_stand_in", 0).edit().putString("uid", uid)
        .putString("phone", phone).putString("email", email).putString("name", name).commit()
}

fun db(path: String): DatabaseReference = Firebase.database.getReference(path)

/** The value stored at [path] now. */
fun value(path: String): Any? = db(path).get().result.value

/** Runs what is due on the main thread: database listeners, posted work. */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

/** The next activity the app started, or null. */
fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

/** What the cropper hands back for a picked image: a small JPEG in the app's cache. */
fun croppedImage(): Uri = Uri.fromFile(File(app.cacheDir, "cropped_${System.nanoTime()}.jpg").apply {
    outputStream().use { Bitmap.createBitmap(6, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
})

/** Makes uploads under storage [folder] fail, as a full disk would: a file stands where the folder goes. */
fun blockUploads(folder: String): File =
    File(app.filesDir, "firebase_storage/$folder").apply { parentFile!!.mkdirs(); writeText("") }

/** Lets the main thread run, in small steps of clock and wall time, until [done] or 10 s have passed. */
fun await(done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + 10_000
    while (!done() && System.currentTimeMillis() < end) {
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }
    return done()
}

/** The fragment's map (handed out on the main thread once its view exists) and the view that takes taps. */
fun SupportMapFragment.mapAndView(): Pair<GoogleMap, View> {
    var map: GoogleMap? = null
    getMapAsync { map = it }
    idle()
    return map!! to requireView()
}

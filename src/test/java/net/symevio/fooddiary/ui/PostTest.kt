/*
 * Covers the post screens end to end under Robolectric: adding a post, picking its address on a
 * map, viewing it in detail and showing its place. Images come back as cropped files returned for
 * the cropper's request, and the address comes back from MapActivity2 the same way. The database
 * and storage are read directly to check what was written or deleted. Follower notices go to
 * LocalWebApi, or to a closed port in the test that checks the app survives an unreachable
 * service. A Geocoder shadow records whether any address lookup ran on the main thread.
 */
package net.symevio.fooddiary.ui

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.READ_MEDIA_IMAGES
import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.canhub.cropper.CropImageActivity
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.ktx.storage
import com.smarteist.autoimageslider.SliderView
import java.io.File
import java.net.ServerSocket
import java.time.Duration
import java.util.Calendar
import java.util.Locale
import localapi.LocalWebApi
import net.symevio.fooddiary.R
import net.symevio.fooddiary.app
import net.symevio.fooddiary.await
import net.symevio.fooddiary.blockUploads
import net.symevio.fooddiary.croppedImage
import net.symevio.fooddiary.db
import net.symevio.fooddiary.value
import net.symevio.fooddiary.mapAndView
import net.symevio.fooddiary.grant
import net.symevio.fooddiary.idle
import net.symevio.fooddiary.model.Post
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/**
 * Set by GeoShadow and only ever latched to true, so one main-thread lookup at any point marks the
 * whole test; the address test resets it before opening the screen.
 */
private var geocodedOnMainThread = false

@RunWith(RobolectricTestRunner::class)
class PostTest {

    @Implements(Geocoder::class)
    class GeoShadow {
        @Implementation
        fun getFromLocation(lat: Double, lng: Double, max: Int): List<Address> {
            geocodedOnMainThread = geocodedOnMainThread || Looper.myLooper() == Looper.getMainLooper()
            return listOf(Address(Locale.US).apply { setAddressLine(0, "At $lat"); setAddressLine(1, "Town") })
        }
    }

    /**
     * Builds the activity with an intent carrying the given extras, runs it to resumed, then runs
     * pending main-thread work such as database callbacks.
     */
    private fun <T : Activity> open(type: Class<T>, extras: Intent.() -> Unit = {}) =
        Robolectric.buildActivity(type, Intent(app, type).apply(extras)).setup().get().also { idle() }

    private fun map(a: AppCompatActivity) =
        (a.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).mapAndView()

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /**
     * Presses the positive button of the newest dialog and lets its results run.
     */
    private fun yes() {
        ShadowDialog.getLatestDialog().findViewById<View>(android.R.id.button1).performClick()
        idle()
    }

    /** Picks and crops one image: what CropImageActivity returns for it. */
    private fun crop(a: Activity) {
        a.findViewById<View>(R.id.pick_image_btn).performClick()
        // The pick button must start the cropper for a result; that request is answered with
        // RESULT_OK and the Uri of a freshly written small JPEG.
        val asked = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(CropImageActivity::class.java.name, asked.component!!.className)
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, Intent().setData(croppedImage()))
    }

    @Test
    fun addPostChecksFieldsInOrder() {
        signIn("me")
        grant(READ_MEDIA_IMAGES)
        val a = open(AddPostActivity::class.java)
        val field = { id: Int -> a.findViewById<EditText>(id) }
        for ((message, fill) in listOf<Pair<Int, () -> Unit>>(
            R.string.add_images to { crop(a) },
            R.string.enter_restaurant_name to { field(R.id.add_name_et).setText("n") },
            R.string.enter_description to { field(R.id.add_desc_et).setText("d") },
            R.string.select_date_and_time to { field(R.id.date_et).setText("May 1 2024, 7:30 PM") },
            R.string.select_address to { field(R.id.et_location).setText("a") },
            R.string.add_rating to {})) {
            a.findViewById<View>(R.id.post_iv).performClick()
            assertEquals(a.getString(message), ShadowToast.getTextOfLatestToast())
            fill()
        }
        idle()
        assertNull(value("Posts"))
        assertFalse(a.isFinishing)
    }

    /** "me", with followers ann and bob, on an add-post screen filled in as a person does. */
    private fun filledPost(): AddPostActivity {
        signIn("me")
        db("Users/me").setValue(mapOf("uid" to "me", "name" to "Meg"))
        // Followers carry tokens "t-ann" and "t-bob", which the notices are later checked against.
        for (u in listOf("ann", "bob")) db("Users/$u").setValue(mapOf("uid" to u, "token" to "t-$u"))
        db("Follows/me/followers").setValue(mapOf("ann" to true, "bob" to true))
        grant(READ_MEDIA_IMAGES, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        val a = open(AddPostActivity::class.java)
        // The fourth image is refused with the max_3 toast and the counter stops at 3/3.
        repeat(4) { crop(a) }
        assertEquals(a.getString(R.string.max_3), ShadowToast.getTextOfLatestToast())
        assertEquals("3/3", text(a, R.id.pick_image_btn))
        a.findViewById<EditText>(R.id.add_name_et).setText("Pasta Place")
        a.findViewById<EditText>(R.id.add_desc_et).setText("Good")

        a.findViewById<View>(R.id.date_et).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).updateDate(2024, 4, 17)
        yes()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).updateTime(19, 30)
        yes()

        a.findViewById<View>(R.id.et_location).performClick()
        // The address field starts MapActivity2 for a result; the returned address, latitude and
        // longitude fill the post.
        val asked = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(MapActivity2::class.java.name, asked.component!!.className)
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, Intent().putExtra("address", "1 Main St,Town")
            .putExtra("latitude", 48.5).putExtra("longitude", 2.25))
        assertEquals("1 Main St,Town", text(a, R.id.et_location))
        a.findViewById<RatingBar>(R.id.rating_bar).rating = 4f
        return a
    }

    @Test
    fun addPostUploadsWritesAndNotifiesFollowers() {
        val api = LocalWebApi.start("key-1")
        try {
            // Set to the same key LocalWebApi was started with.
            db("server_key").setValue("key-1")
            val a = filledPost()
            // The expected time from the pickers, with seconds and milliseconds cleared.
            val at = Calendar.getInstance().apply { set(2024, 4, 17, 19, 30, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis

            // A failed upload ends the attempt and lets the user post again.
            val blocked = blockUploads("Posts")
            // This first attempt's upload under Posts hits the blocking file and fails. The
            // progress dialog must close, the post button must be usable again and the screen must
            // stay open.
            a.findViewById<View>(R.id.post_iv).performClick()
            idle()
            assertFalse(ShadowDialog.getLatestDialog().isShowing)
            assertTrue(a.findViewById<View>(R.id.post_iv).isEnabled)
            assertFalse(a.isFinishing)
            // With the file gone the next attempt can upload and finish.
            blocked.delete()

            a.findViewById<View>(R.id.post_iv).performClick()
            idle()
            assertTrue(a.isFinishing)
            // The second attempt wrote exactly one post. Whole numbers come back from the database
            // as Long, hence 4L for the rating.
            val post = db("Posts").get().result.children.single()
            for ((k, v) in mapOf("publisher" to "me", "postId" to post.key, "name" to "Pasta Place", "description" to "Good",
                "location" to "1 Main St,Town", "latitude" to 48.5, "longitude" to 2.25, "rating" to 4L)) {
                assertEquals(k, v, post.child(k).value)
            }
            // Compared in whole minutes by integer division by 60000, so any seconds or
            // milliseconds in the stored value do not matter.
            assertEquals(at / 60000, (post.child("timestamp").value as Long) / 60000)
            val media = post.child("media").children.map { it.value as String }
            assertEquals(3, media.size)
            // Each media entry must be a storage URL whose download URL resolves, and only three
            // of the four picked images were kept.
            media.forEach { assertTrue(it, Firebase.storage.getReferenceFromUrl(it).downloadUrl.isSuccessful) }

            // Waits for two messages, one per follower token, each with the new_post title, the
            // sender's name before new_post_alert, and the sender's uid.
            val sent = api.awaitMessages(2)
            assertEquals(setOf("t-ann", "t-bob"), sent.map { it.to }.toSet())
            sent.forEach {
                assertEquals(a.getString(R.string.new_post), it.data["title"])
                assertEquals("Meg : " + a.getString(R.string.new_post_alert), it.data["message"])
                assertEquals("me", it.data["uid"])
            }
        } finally {
            api.stop()
        }
    }

    @Test
    fun addPostSurvivesAnUnreachableNoticeService() {
        // Binds any free port and closes it at once, so connections to that port are refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        System.setProperty("fooddiary.fcm.url", "http://127.0.0.1:$closedPort/")
        var crash: Throwable? = null
        // Catches failures thrown on any thread, including background sending, instead of letting
        // them end the run.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crash = e }
        try {
            val a = filledPost()
            a.findViewById<View>(R.id.post_iv).performClick()
            idle()
            assertTrue(a.isFinishing)
            // The post must still complete; the test then waits for two "not sent" lines under
            // "tag", one per follower, and fails if anything crashed first.
            await { crash != null || ShadowLog.getLogsForTag("tag").count { it.msg.startsWith("not sent") } == 2 }
            assertNull(crash)
        } finally {
            // Restores the default handler and removes the property so later tests are unaffected.
            Thread.setDefaultUncaughtExceptionHandler(null)
            System.clearProperty("fooddiary.fcm.url")
        }
    }

    @Test
    @Config(shadows = [GeoShadow::class])
    fun pickAddressGeocodesLastLocationMovesOnTapAndReturnsIt() {
        grant(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        // The last known GPS fix is where the picker should start.
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 48.5; longitude = 2.25; time = 1 })
        geocodedOnMainThread = false
        val a = open(MapActivity2::class.java)
        val (map, view) = map(a)
        // Waits for the background address lookup. Its result must mark the fix, title the marker,
        // fill the address text and centre the camera there at zoom 17.
        await { map.markers.isNotEmpty() }
        assertEquals(LatLng(48.5, 2.25), map.markers.single().position)
        assertEquals("At 48.5,Town", map.markers.single().title)
        assertEquals("At 48.5,Town", text(a, R.id.address_tv))
        assertEquals(LatLng(48.5, 2.25), map.cameraPosition.target)
        assertEquals(17f, map.cameraPosition.zoom)

        // A tap at 80% of the width, halfway down, lands east of the centre, so the new marker's
        // longitude must exceed 2.25.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, view.width * .8f, view.height / 2f, 0))
        }
        await { map.markers.isNotEmpty() }
        val moved = map.markers.single()
        assertTrue(moved.position.longitude > 2.25)
        // The camera follows the moved marker, and the address is looked up again for its
        // latitude.
        assertEquals(moved.position, map.cameraPosition.target)
        assertEquals("At ${moved.position.latitude},Town", text(a, R.id.address_tv))

        // Select returns RESULT_OK with the address and both coordinates as extras, then finishes.
        a.findViewById<View>(R.id.select_btn).performClick()
        val result = shadowOf(a).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertEquals("At ${moved.position.latitude},Town", result.getStringExtra("address"))
        assertEquals(moved.position, LatLng(result.getDoubleExtra("latitude", 0.0), result.getDoubleExtra("longitude", 0.0)))
        assertTrue(a.isFinishing)
        // None of the lookups in this test may have run on the main thread.
        assertFalse(geocodedOnMainThread)
    }

    @Test
    fun detailShowsPostOpensMapAndDeletesForOwner() {
        signIn("me")
        // Stores three one-byte files under Posts/p1 and keeps their download URLs as the post's
        // media.
        val urls = (1..3).map { Firebase.storage.reference.child("Posts/p1/m$it").run { putBytes(byteArrayOf(1)); downloadUrl.result.toString() } }
        db("Posts/p1").setValue(mapOf("postId" to "p1", "publisher" to "me", "name" to "Pasta Place"))
        val post = Post("p1", "Pasta Place", "Good", "me", 1000, "1 Main St", 48.5, 2.25, 4, urls.toMutableList())
        // Opened with a copy of the post naming another publisher, the screen hides the delete
        // button.
        assertEquals(View.GONE, open(DetailActivity::class.java) { putExtra("PostObj", post.copy(publisher = "ann")) }
            .findViewById<View>(R.id.delete_iv).visibility)

        val a = open(DetailActivity::class.java) { putExtra("PostObj", post) }
        assertEquals(listOf("Pasta Place", "Good", "1 Main St"), listOf(R.id.detail_name_tv, R.id.detail_desc_tv, R.id.detail_address_tv).map { text(a, it) })
        assertEquals(4f, a.findViewById<RatingBar>(R.id.detail_rating_bar).rating)
        val slider = a.findViewById<SliderView>(R.id.image_slider)
        assertEquals(View.GONE, a.findViewById<View>(R.id.no_image).visibility)
        // Four seconds of main-looper time are expected to move the image slider on to its third
        // page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertEquals(2, slider.currentPagePosition)

        // The map button passes the name, address and coordinates to MapActivity as extras.
        a.findViewById<View>(R.id.show_map_btn).performClick()
        val shown = nextStarted()!!
        assertEquals(MapActivity::class.java.name, shown.component!!.className)
        assertEquals(listOf("Pasta Place", "1 Main St", 48.5, 2.25), listOf(shown.getStringExtra("name"),
            shown.getStringExtra("location"), shown.getDoubleExtra("latitude", 0.0), shown.getDoubleExtra("longitude", 0.0)))

        // Deleting asks for confirmation. After yes, the Posts record is gone, no media file
        // remains at its URL's path, and the screen finishes.
        a.findViewById<View>(R.id.delete_iv).performClick()
        yes()
        assertFalse(db("Posts/p1").get().result.exists())
        urls.forEach { assertFalse(File(Uri.parse(it).path!!).exists()) }
        assertTrue(a.isFinishing)
    }

    @Test
    fun mapShowsThePostsPlaceAndUpFinishes() {
        val a = open(MapActivity::class.java) {
            putExtra("name", "Pasta Place").putExtra("location", "1 Main St").putExtra("latitude", 48.5).putExtra("longitude", 2.25)
        }
        val marker = map(a).first.markers.single()
        assertEquals(listOf(LatLng(48.5, 2.25), "Pasta Place", "1 Main St"), listOf(marker.position, marker.title, marker.snippet))
        assertEquals(LatLng(48.5, 2.25), map(a).first.cameraPosition.target)
        val toolbar = a.findViewById<Toolbar>(R.id.map_toolbar)
        (0 until toolbar.childCount).map(toolbar::getChildAt).first { it is ImageButton }.performClick()
        assertTrue(a.isFinishing)
    }
}

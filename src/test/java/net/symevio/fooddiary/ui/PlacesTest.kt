package net.symevio.fooddiary.ui

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.maps.android.SphericalUtil
import kotlin.math.PI
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sin
import localapi.LocalWebApi
import net.symevio.fooddiary.R
import net.symevio.fooddiary.adapter.InfoWindowAdapter
import net.symevio.fooddiary.app
import net.symevio.fooddiary.await
import net.symevio.fooddiary.db
import net.symevio.fooddiary.mapAndView
import net.symevio.fooddiary.grant
import net.symevio.fooddiary.idle
import net.symevio.fooddiary.signIn
import net.symevio.fooddiary.ui.food.FoodFragmentTwo
import net.symevio.fooddiary.ui.myfood.MyRestaurantFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowPopupMenu

/**
 * Exercises the dashboard's food and my-food map tabs on a fixed 480x800 mdpi screen. Nearby
 * places come from LocalWebApi, and the user's own restaurants come from Posts in the database.
 * Each source puts markers on a map and cards in a pager. The tab helper grants permissions and
 * sets a location before the dashboard starts. The tap helper turns a marker's coordinates into a
 * touch on the map view, so selection is tested as a finger would do it. Other tests cover a tab
 * removed before its map arrives and the distance wording of the info window.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
class PlacesTest {
    /**
     * Starting position for every tab test; moveTo changes only its latitude.
     */
    private val here = Location(LocationManager.GPS_PROVIDER).apply { latitude = 37.422; longitude = -122.084 }
    /**
     * Kept so a test can pause and resume the same dashboard to start another search.
     */
    private lateinit var dashboard: ActivityController<DashboardActivity>

    /**
     * Copies here with a new latitude and the current wall time as the fix time, then feeds it to
     * the shadow location manager.
     */
    private fun moveTo(latitude: Double) = shadowOf(app.getSystemService(LocationManager::class.java))
        .simulateLocation(Location(here).apply { this.latitude = latitude; time = System.currentTimeMillis() })

    /**
     * Order matters: the user is signed in, permissions are granted and a location exists before
     * the dashboard is built. The tab is then selected, and the single fragment the navigation
     * host holds is returned.
     */
    private fun tab(id: Int): Fragment {
        signIn("me")
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS)
        moveTo(here.latitude)
        dashboard = Robolectric.buildActivity(DashboardActivity::class.java).setup()
        val activity = dashboard.get()
        activity.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = id
        idle()
        return activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
            .childFragmentManager.fragments.single()
    }

    /**
     * Finds the map fragment by its id among this tab's child fragments and waits for its map.
     */
    private fun Fragment.map(id: Int) = (childFragmentManager.findFragmentById(id) as SupportMapFragment).mapAndView()

    private fun Fragment.pager() = requireView().findViewById<ViewPager2>(R.id.view_pager)

    /**
     * A ViewPager2's first child is its internal RecyclerView; the text of the given view is read
     * from each card currently laid out.
     */
    private fun ViewPager2.rows(id: Int) = (getChildAt(0) as RecyclerView).let { list ->
        (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(id).text.toString() }
    }

    // A finger on the marker's point, placed as the map stand-in draws it (Web Mercator, bottom padding 350).
    private fun tap(view: View, map: GoogleMap, marker: Marker) {
        // World width in pixels at the camera's zoom; with mdpi density 1 and zoom 0 it is 256,
        // and each zoom step doubles it.
        val size = 256.0 * view.resources.displayMetrics.density * 2.0.pow(map.cameraPosition.zoom.toDouble())
        // Longitude maps linearly onto the width: a point 90 degrees east of the target at zoom 0
        // lies 64 pixels right of it.
        fun x(p: LatLng) = p.longitude / 360 * size
        // Mercator y, negated so points further north get smaller screen y; the equator gives 0.
        fun y(p: LatLng) = sin(Math.toRadians(p.latitude)).let { -ln((1 + it) / (1 - it)) / (4 * PI) * size }
        val target = map.cameraPosition.target
        val px = (x(marker.position) - x(target) + view.width / 2.0).toFloat()
        // The map's centre sits in the area above the 350 pixel bottom padding: on an 800 pixel
        // tall view, (800 - 350) / 2 = 225.
        val py = (y(marker.position) - y(target) + (view.height - 350) / 2.0).toFloat()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // A down and an up at the same point, with no movement between them, make a tap.
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, px, py, 0))
        }
        idle()
    }

    @Test
    fun nearbyRestaurants() {
        // Nearby searches go to this local server started with the key; finally stops it even when
        // an assertion fails.
        val webApi = LocalWebApi.start("server-key")
        try {
            val fragment = tab(R.id.navigation_food)
            val (map, mapView) = fragment.map(R.id.homeMap)
            val pager = fragment.pager()
            // Waits for the search result to reach the pager before anything is read.
            await { (pager.adapter?.itemCount ?: 0) > 0 }
            val names = listOf("Green Fork Bistro", "Harbor Noodle House", "Copper Pot Kitchen", "Sunrise Taqueria")
            assertEquals(names, map.markers.map { it.title })
            // Each nearby marker's tag is its index in the pager, so tapping a marker can select
            // the matching card.
            assertEquals(listOf(0, 1, 2, 3), map.markers.map { it.tag })
            assertEquals(names.size, pager.adapter!!.itemCount)
            assertEquals(names[pager.currentItem], pager.rows(R.id.place_name_tv)[pager.currentItem])
            // Tapping the third marker turns the pager to card 2 and shows that place's name in
            // the info window drawn inside the map view.
            tap(mapView, map, map.markers[2])
            assertEquals(2, pager.currentItem)
            assertEquals("Copper Pot Kitchen", mapView.findViewById<TextView>(R.id.txt_location_name).text.toString())
            fragment.requireView().findViewById<View>(R.id.currentLocationFab).performClick()
            idle()
            // After the current-location button is pressed, tapping the marker tagged 703 must
            // leave the pager on the card it already showed.
            tap(mapView, map, map.markers.single { it.tag == 703 })
            assertEquals(2, pager.currentItem)
            fragment.requireView().findViewById<View>(R.id.btnMapType).performClick()
            // The map-type button opens a popup menu; choosing the satellite item switches the map
            // type.
            ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(R.id.btnSatellite, 0)
            assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.mapType)
            val traffic = fragment.requireView().findViewById<View>(R.id.enableTraffic)
            // The traffic button toggles the layer on and then off again.
            traffic.performClick()
            assertTrue(map.isTrafficEnabled)
            traffic.performClick()
            assertFalse(map.isTrafficEnabled)
        } finally {
            webApi.stop()
        }
    }

    @Test
    fun laterNearbySearchesReplaceOrKeepThePlaces() {
        val webApi = LocalWebApi.start("server-key")
        try {
            val pager = tab(R.id.navigation_food).pager()
            val cards = pager.getChildAt(0) as RecyclerView
            await { cards.childCount > 0 }
            // A search from latitude 0 replaces the cards; the test expects that search to return
            // nothing, so every card goes.
            moveTo(0.0)
            dashboard.pause().resume()
            assertTrue(await { cards.childCount == 0 })
            // With the server stopped, the next search fails, and the test waits only for a
            // "getPlaces:" line logged under "tag".
            webApi.stop()
            moveTo(here.latitude)
            dashboard.pause().resume()
            assertTrue(await { ShadowLog.getLogsForTag("tag").any { it.msg.startsWith("getPlaces:") } })
        } finally {
            webApi.stop()
        }
    }

    @Test
    fun mapTabsPauseAndResumeBeforeTheirMapIsReady() {
        // Signs in and opens the dashboard, but leaves location permission out for now.
        signIn("me")
        grant(Manifest.permission.POST_NOTIFICATIONS)
        val fragments = Robolectric.buildActivity(DashboardActivity::class.java).setup().get().supportFragmentManager
        val paused = FoodFragmentTwo()
        // The tab is added and removed while location permission is still missing, so it goes
        // through pause and stop before its map is handed out.
        fragments.beginTransaction().add(android.R.id.content, paused).commitNow()
        fragments.beginTransaction().remove(paused).commitNow()
        // Once location is granted, each map tab must reach the resumed state even though its map
        // may not be ready yet.
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        for (tab in listOf(FoodFragmentTwo(), MyRestaurantFragment())) {
            fragments.beginTransaction().add(android.R.id.content, tab).commitNow()
            idle()
            assertTrue(tab.isResumed)
        }
    }

    @Test
    fun infoWindowDistanceText() {
        // The adapter measures from here to each marker it draws.
        val adapter = InfoWindowAdapter(here, app)
        val map = GoogleMap()
        fun text(metres: Double): String {
            // Places the marker the given distance due east of here, so only the distance wording
            // changes between cases.
            val at = SphericalUtil.computeOffset(LatLng(here.latitude, here.longitude), metres, 90.0)
            val view = adapter.getInfoWindow(map.addMarker(MarkerOptions().position(at).title("Spot")))
            return view.findViewById<TextView>(R.id.txt_location_name).text.toString() + " " +
                view.findViewById<TextView>(R.id.txt_location_distance).text
        }
        // Under 1000 metres the distance is shown in whole metres. 999.6 still counts as metres
        // but rounds to 1000; 1234 switches to kilometres with one decimal, giving 1.2 KM.
        assertEquals("Spot 850 Meters", text(850.4))
        assertEquals("Spot 1000 Meters", text(999.6))
        assertEquals("Spot 1.2 KM", text(1234.0))
    }

    @Test
    fun myRestaurants() {
        // Writes a Posts record with a fixed rating, timestamp and one media URL built from the
        // id.
        fun post(id: String, publisher: String, name: String, lat: Double, lng: Double) = db("Posts/$id").setValue(mapOf(
            "postId" to id, "publisher" to publisher, "name" to name, "location" to "$name street",
            "latitude" to lat, "longitude" to lng, "rating" to 4, "timestamp" to 1, "media" to mapOf("0" to "file:///$id.jpg")))
        post("p1", "me", "Green Fork Bistro", 37.425, -122.084)
        // A post by another publisher, which must not appear on the signed-in user's map.
        post("p2", "u2", "Blue Door Diner", 37.442, -122.084)
        post("p3", "me", "Harbor Noodle House", 37.422, -122.078)
        val fragment = tab(R.id.navigation_my_food)
        val (map, mapView) = fragment.map(R.id.foodMap)
        val pager = fragment.pager()
        await { (pager.adapter?.itemCount ?: 0) > 0 }
        // The my-food map starts with the "Current location" marker tagged 703; the user's posts
        // follow, tagged with their pager index from 0.
        assertEquals(listOf("Current location", "Green Fork Bistro", "Harbor Noodle House"), map.markers.map { it.title })
        assertEquals(listOf(703, 0, 1), map.markers.map { it.tag })
        assertEquals(listOf("Green Fork Bistro", "Harbor Noodle House"), pager.rows(R.id.restaurant_name_tv))
        // Tapping Harbor Noodle House, tagged 1, turns the pager to card 1.
        tap(mapView, map, map.markers[2])
        assertEquals(1, pager.currentItem)
        // Tapping the current-location marker centres the camera on it and leaves the pager where
        // it was.
        tap(mapView, map, map.markers[0])
        assertEquals(map.markers[0].position, map.cameraPosition.target)
        assertEquals(1, pager.currentItem)

        // A post added while the tab is showing arrives through the live listener as a fourth
        // marker.
        post("p4", "me", "Copper Pot Kitchen", 37.43, -122.09)
        idle()
        assertEquals(listOf("Current location", "Green Fork Bistro", "Harbor Noodle House", "Copper Pot Kitchen"),
            map.markers.map { it.title })
        // Leaving the tab must stop that listener, so the post written afterwards adds no fifth
        // marker.
        fragment.requireActivity().findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_settings
        idle()
        post("p5", "me", "Sunrise Taqueria", 37.42, -122.08)
        idle()
        assertEquals(4, map.markers.size)
    }
}

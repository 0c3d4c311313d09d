/*
 * Shows the signed-in user's own posts as restaurants, both as markers on a Google map and as
 * pages in a horizontal ViewPager2, and keeps the two in step. onCreateView builds the binding,
 * location client, location request and pager. The map arrives later through onMapReady, which
 * either sets it up or first asks for location permission. On resume, location updates start and
 * the last known location moves the camera, places a current-location marker and then subscribes
 * to the Posts node in the Firebase database. Every change to that node rebuilds the restaurant
 * list, the adapter contents and the markers, whose tags equal list indices, so tapping a marker
 * selects its page and scrolling a page moves the camera to that restaurant.
 */
package net.symevio.fooddiary.ui.myfood

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2.OnPageChangeCallback

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.GoogleMap.MAP_TYPE_NORMAL
import com.google.android.gms.maps.GoogleMap.MAP_TYPE_SATELLITE
import com.google.android.gms.maps.GoogleMap.MAP_TYPE_TERRAIN
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.firebase.auth.ktx.auth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.database.ktx.getValue
import com.google.firebase.ktx.Firebase
import com.vmadalin.easypermissions.EasyPermissions

import dagger.hilt.android.AndroidEntryPoint

import net.symevio.fooddiary.R
import net.symevio.fooddiary.adapter.MyRestaurantAdapter
import net.symevio.fooddiary.databinding.FragmentMyRestaurantBinding
import net.symevio.fooddiary.model.Post
import net.symevio.fooddiary.model.Restaurant
import net.symevio.fooddiary.util.Constants
import net.symevio.fooddiary.util.Permissions

/**
 * Serves as its own map-ready, marker-click, permission-result and view-click listener, so the map
 * and the three buttons wired in onCreateView all call back into this one instance.
 */
@AndroidEntryPoint
class MyRestaurantFragment : Fragment(), OnMapReadyCallback, GoogleMap.OnMarkerClickListener,
    EasyPermissions.PermissionCallbacks, View.OnClickListener {
    private lateinit var binding: FragmentMyRestaurantBinding
    /**
     * Assigned only when the fused provider returns a non-null last location, so it must not be
     * read before such a result has arrived.
     */
    private lateinit var currentLocation: Location

    /**
     * Set in onMapReady; every method that touches the map relies on that callback having run
     * first.
     */
    private lateinit var mMap: GoogleMap

    /**
     * Created in onCreateView; onResume starts location work only when this is non-null.
     */
    private var fusedLocationProviderClient: FusedLocationProviderClient? = null

    private val mAuth = Firebase.auth

    /**
     * Kept as a field so onDestroyView can unregister the same callback object that setupViewPager
     * registered.
     */
    private lateinit var myPageChangeCallback: OnPageChangeCallback

    /**
     * Shared by the adapter, the markers and the page callback: index i refers to the same
     * restaurant in all three, because each is filled from this list in the same order.
     */
    private val mySavedRestaurantList = ArrayList<Restaurant>()

    /**
     * Mirrors whether the traffic layer is on, so each tap of the traffic button flips it.
     */
    private var isTrafficEnable = false

    private lateinit var locationRequest: LocationRequest

    private lateinit var locationCallback: LocationCallback

    /**
     * The single current-location marker; moveCameraToLocation replaces it instead of adding
     * another.
     */
    private var currentMarker: Marker? = null

    private lateinit var restaurantAdapter: MyRestaurantAdapter

    /**
     * Holds the listener returned by addValueEventListener, so the exact same object can later be
     * removed from the Posts reference.
     */
    private var postsListener: ValueEventListener? = null

    /**
     * Tracks the restaurant markers so the next list can clear them without touching the
     * current-location marker.
     */
    private val restaurantMarkers = ArrayList<Marker>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = FragmentMyRestaurantBinding.inflate(inflater, container, false)

        fusedLocationProviderClient =
            LocationServices.getFusedLocationProviderClient(requireContext())
        // Built before the map is ready, since onResume and onPause can come first.
        setupLocationUpdate()

        val mapFragment = childFragmentManager.findFragmentById(R.id.foodMap) as SupportMapFragment?
        mapFragment?.getMapAsync(this)

        binding.btnMapType.setOnClickListener(this)
        binding.enableTraffic.setOnClickListener(this)
        binding.currentLocationFab.setOnClickListener(this)

        setupViewPager()

        return binding.root
    }

    private fun setupViewPager() {
        restaurantAdapter = MyRestaurantAdapter()
        val itemWidth = resources.getDimension(R.dimen.viewpager_item_width)
        val margin = resources.getDimension(R.dimen.viewpager_item_margin)

        // Horizontal distance each page is pulled toward the centre; for example, with a 1080 px
        // screen, a 300 px item and a 40 px margin, the offset is 740 px, so the page at position
        // 1 is shifted left by 740 px and shows beside the current one.
        val offset = resources.displayMetrics.widthPixels.toFloat() - itemWidth - margin

        binding.viewPager.apply {
            adapter = restaurantAdapter
            // Keeps up to three pages on each side attached, so neighbours moved into view by the
            // transformer are already laid out.
            offscreenPageLimit = 3
            // position is the page's distance from the current page, so the shift grows linearly:
            // -1 moves right by the offset, +1 moves left by it.
            setPageTransformer { page, position ->
                page.translationX = position * -offset
            }
        }
        myPageChangeCallback = object : OnPageChangeCallback() {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels)
                // During a scroll, position is the page currently at the left edge, so the camera
                // follows that restaurant at zoom 17 for each scroll frame.
                val restaurant = mySavedRestaurantList[position]
                mMap.animateCamera(
                    CameraUpdateFactory.newLatLngZoom(
                        LatLng(
                            restaurant.latitude,
                            restaurant.longitude
                        ), 17f
                    )
                )
            }
        }
        binding.viewPager.registerOnPageChangeCallback(myPageChangeCallback)
    }

    override fun onMapReady(googleMap: GoogleMap) {

        mMap = googleMap

        // The map is configured only once permission exists; otherwise onPermissionsGranted
        // configures it after the user grants the request.
        if (Permissions.hasLocationPermission(requireContext()))
            setupGoogleMap()
        else
            Permissions.requestLocationPermissionFragment(this)
    }

    private fun setupLocationUpdate() {
        // Asks for high-accuracy fixes about every 5 s, and accepts them no more often than every
        // 4 s.
        locationRequest = LocationRequest.create().apply {
            interval = 5000
            fastestInterval = 4000
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        }

        // Incoming fixes are only logged; camera and marker updates come from the last-location
        // reads instead.
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                super.onLocationResult(locationResult)

                for (location in locationResult.locations) {
                    Log.d("tag", "location: $location")
                }
            }
        }
    }

    @SuppressLint("MissingPermission")
    private fun setupGoogleMap() {
        mMap.isMyLocationEnabled = true
        mMap.uiSettings.isZoomControlsEnabled = true
        // A 350 px bottom padding makes the map place its controls and camera centre above the
        // bottom strip of the screen.
        mMap.setPadding(0, 0, 0, 350)
        mMap.setOnMarkerClickListener(this)
    }

    @SuppressLint("MissingPermission")
    private fun startLocationUpdates() {
        Log.d("tag", "startLocationUpdates called!!")
        // Callbacks are delivered on the main looper; the toast appears only once the request task
        // completes successfully.
        fusedLocationProviderClient?.requestLocationUpdates(
            locationRequest, locationCallback, Looper.getMainLooper()
        )?.addOnCompleteListener {
            if (it.isSuccessful)
                Toast.makeText(
                    requireContext(),
                    getString(R.string.location_update_start),
                    Toast.LENGTH_SHORT
                ).show()
        }
    }

    @SuppressLint("MissingPermission")
    private fun showCurrentLocation() {
        if (Constants.isOnline(requireContext())) {
            // Unlike getCurrentLocation, a null last location is ignored here and the restaurant
            // list is not reloaded; a failed task shows a generic failure toast.
            fusedLocationProviderClient!!.lastLocation.addOnSuccessListener {
                if (it != null) {
                    currentLocation = it
                    Log.d("tag", "location: $it")
                    moveCameraToLocation(currentLocation)
                }
            }.addOnFailureListener {
                Toast.makeText(requireContext(), getString(R.string.failed_data), Toast.LENGTH_SHORT)
                    .show()
            }
        } else
            Toast.makeText(
                requireContext(),
                getString(R.string.internet_connection),
                Toast.LENGTH_SHORT
            ).show()
    }

    @SuppressLint("MissingPermission")
    private fun getCurrentLocation() {
        if (Constants.isOnline(requireContext())) {
            // Used on resume: only a non-null last location leads on to the database read, so with
            // no known location neither the camera nor the restaurants are updated.
            fusedLocationProviderClient!!.lastLocation.addOnSuccessListener {
                if (it != null) {
                    currentLocation = it
                    moveCameraToLocation(currentLocation)
                    getMyRestaurants()
                }
            }.addOnFailureListener {
                Toast.makeText(requireContext(), it.message, Toast.LENGTH_SHORT).show()
            }
        } else
            Toast.makeText(
                requireContext(),
                getString(R.string.internet_connection),
                Toast.LENGTH_SHORT
            ).show()
    }

    private fun moveCameraToLocation(location: Location) {
        // The camera and the marker share one position, at zoom 17, which matches the zoom used
        // when paging through restaurants.
        val cameraUpdate = CameraUpdateFactory.newLatLngZoom(
            LatLng(
                location.latitude,
                location.longitude
            ), 17f
        )
        val markerOptions = MarkerOptions()
            .position(LatLng(location.latitude, location.longitude))
            .title(getString(R.string.current_location))
            .snippet(getString(R.string.i_am_here))
        // Removing the previous marker first means repeated calls leave exactly one
        // current-location marker on the map.
        currentMarker?.remove()
        currentMarker = mMap.addMarker(markerOptions)
        // Tag 703 marks this marker so onMarkerClick can tell it apart from restaurant markers,
        // which are tagged with list indices.
        currentMarker?.tag = 703
        mMap.animateCamera(cameraUpdate)
    }

    private fun getMyRestaurants() {
        binding.foodPb.visibility = View.VISIBLE
        // Each resume reads again, so the listener of the previous read is replaced, not added to.
        postsListener?.let { Firebase.database.getReference("Posts").removeEventListener(it) }
        // A value listener fires once with current data and again on every change under Posts,
        // each time reading the whole node and rebuilding the list from scratch.
        postsListener = Firebase.database.getReference("Posts").addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                binding.foodPb.visibility = View.INVISIBLE

                mySavedRestaurantList.clear()

                if (snapshot.exists()) {
                    for (child in snapshot.children) {
                        // Each child is deserialized as a Post, and only the posts whose publisher
                        // equals the signed-in user's uid become restaurants.
                        val post = child.getValue<Post>()!!

                        if (post.publisher == mAuth.uid) {
                            val name = post.name
                            val description = post.description
                            val lat = post.latitude
                            val lng = post.longitude

                            val mediaUriList = ArrayList<String>()
                            // Media entries are read straight from the child's media node as
                            // strings, in the order the snapshot gives them.
                            child.child("media").children.forEach {
                                mediaUriList.add(it.value.toString())
                            }
                            val location = post.location
                            val rating = post.rating
                            val timestamp = post.timestamp

                            // The first media string becomes the restaurant's media field, and the
                            // other fields are copied from the post unchanged.
                            val restaurant = Restaurant(
                                name,
                                description,
                                mediaUriList.first(),
                                lat,
                                lng,
                                location,
                                rating,
                                timestamp
                            )
                            mySavedRestaurantList.add(restaurant)
                        }
                    }
                    Log.d("tag", "mySavedFoodList: $mySavedRestaurantList")

                    // Adapter and markers are both fed the same list in the same order, which
                    // keeps page index and marker tag equal.
                    restaurantAdapter.setRestaurants(mySavedRestaurantList)
                    addMarker(mySavedRestaurantList)
                }

            }

            override fun onCancelled(error: DatabaseError) {
                Log.d("tag", "onCancelled: ${error.message}")
                binding.foodPb.visibility = View.INVISIBLE
            }
        })
    }

    private fun addMarker(restaurants: ArrayList<Restaurant>) {
        // The markers of the previous list go first, so each restaurant has one marker.
        restaurantMarkers.forEach { it.remove() }
        restaurantMarkers.clear()
        // Each marker's tag is its index i, which onMarkerClick passes to the pager as the item to
        // show.
        for (i in restaurants.indices) {
            val markerOptions = MarkerOptions()
                .position(LatLng(restaurants[i].latitude, restaurants[i].longitude))
                .title(restaurants[i].name)
                .snippet(restaurants[i].address)
            // getCustomIcon renders a new bitmap for each marker.
            markerOptions.icon(getCustomIcon()) //Custom Icon
            mMap.addMarker(markerOptions)?.also { restaurantMarkers.add(it) }?.tag = i
        }
    }

    private fun getCustomIcon(): BitmapDescriptor {
        val background = ContextCompat.getDrawable(requireContext(), R.drawable.ic_food)
        // Bounds are set to the intrinsic size so that the drawable fills the bitmap created with
        // those same dimensions.
        background!!.setTint(resources.getColor(R.color.lightGreen, null))
        background.setBounds(0, 0, background.intrinsicWidth, background.intrinsicHeight)
        val bitmap = Bitmap.createBitmap(
            background.intrinsicWidth,
            background.intrinsicHeight,
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        background.draw(canvas)
        return BitmapDescriptorFactory.fromBitmap(bitmap)
    }

    private fun stopLocationUpdates() {
        // Removing the callback ends the updates started in startLocationUpdates; the client is
        // null-checked, so calling it with no client does nothing.
        fusedLocationProviderClient?.removeLocationUpdates(locationCallback)
        Log.d("tag", "stopLocationUpdates: Location Update Stop")
    }

    override fun onPause() {
        super.onPause()
        // Location updates run only between onResume and onPause.
        stopLocationUpdates()
    }

    override fun onResume() {
        super.onResume()
        // The client is set in onCreateView, which runs before the first onResume.
        if (fusedLocationProviderClient != null) {
            startLocationUpdates()
            getCurrentLocation()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Removes the location callback, the database listener and the page callback, so none of
        // them outlive the view and binding they use.
        fusedLocationProviderClient?.removeLocationUpdates(locationCallback)
        postsListener?.let { Firebase.database.getReference("Posts").removeEventListener(it) }
        binding.viewPager.unregisterOnPageChangeCallback(myPageChangeCallback)
    }

    override fun onMarkerClick(marker: Marker): Boolean {
        // Every marker added here carries an Int tag, either 703 or a restaurant index.
        val markerId = marker.tag as Int
        Log.d("tag", "onMarkerClick: $markerId")
        if (markerId != 703)
            binding.viewPager.setCurrentItem(markerId, true)
        // Returning false lets the map run its default marker behaviour, centring the marker and
        // opening its info window.
        return false
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // EasyPermissions reads the result and calls back onPermissionsGranted or
        // onPermissionsDenied on this fragment.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
        setupGoogleMap()
    }

    override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
        // When the denial is permanent, another request would not show a prompt, so the user is
        // offered the app settings page instead; otherwise the request is made again.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms))
            showSettingsDialog()
        else
            Permissions.requestLocationPermissionFragment(this)
    }

    private fun showSettingsDialog() {
        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle(getString(R.string.need_permissions))
        builder.setMessage(getString(R.string.location_permission_desc))
        builder.setPositiveButton(getString(R.string.go_setting)) { _, _ ->
            openSettings()
        }

        builder.setNegativeButton(getString(R.string.cancel)) { dialog, _ ->
            dialog.dismiss()
        }
        builder.show()
    }

    // navigating user to app settings
    private fun openSettings() {
        try {
            val intent = Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            )
            // The package scheme with this app's package name opens the details screen for this
            // app rather than a general settings list.
            val uri = Uri.fromParts(
                "package",
                requireActivity().packageName,
                null
            )
            intent.data = uri
            // Request code 101 is passed with the settings intent.
            startActivityForResult(intent, 101)
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }
    }

    override fun onClick(v: View?) {
        // Only the three views registered in onCreateView reach this method; the map-type popup
        // sets the map type that matches the chosen menu item.
        when (v!!.id) {
            R.id.btnMapType -> {
                val popMenu = PopupMenu(requireContext(), v)
                popMenu.menuInflater.inflate(R.menu.map_type_menu, popMenu.menu)
                popMenu.setOnMenuItemClickListener { item ->
                    when (item.itemId) {
                        R.id.btnNormal -> mMap.mapType = MAP_TYPE_NORMAL
                        R.id.btnSatellite -> mMap.mapType = MAP_TYPE_SATELLITE
                        R.id.btnTerrain -> mMap.mapType = MAP_TYPE_TERRAIN
                    }
                    return@setOnMenuItemClickListener true
                }
                popMenu.show()
            }
            R.id.currentLocationFab -> {
                showCurrentLocation()
            }
            R.id.enableTraffic -> {
                // Sets the map's traffic layer and the flag to the same value, so they stay in
                // step.
                if (isTrafficEnable) {
                    mMap.isTrafficEnabled = false
                    isTrafficEnable = false
                } else {
                    mMap.isTrafficEnabled = true
                    isTrafficEnable = true
                }
            }
        }
    }
}

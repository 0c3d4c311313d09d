/*
 * Shows a Google map centred on the device with markers for nearby restaurants, paired with a
 * horizontal card pager that moves with the map. On resume with location permission,
 * startLocationUpdates registers a callback that only logs fixes, then getCurrentLocation reads
 * the last known fix, moves the camera and its marker there, and asks LocationViewModel for places
 * within radius metres. The observer in getNearByPlace rebuilds googlePlaceList, the pager cards
 * and one marker per place, tagging each marker with its list index so marker taps and page
 * scrolls point at the same place. mMap is lateinit and set in onMapReady, so the map buttons and
 * location results expect the map to exist already. Permission results pass through
 * EasyPermissions to setupGoogleMap or a settings dialog.
 */
package net.symevio.fooddiary.ui.food

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.PopupMenu
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.viewModels
import androidx.viewpager2.widget.ViewPager2.OnPageChangeCallback

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import com.vmadalin.easypermissions.EasyPermissions

import dagger.hilt.android.AndroidEntryPoint

import net.symevio.fooddiary.R
import net.symevio.fooddiary.adapter.GooglePlaceAdapter
import net.symevio.fooddiary.adapter.InfoWindowAdapter
import net.symevio.fooddiary.databinding.FragmentFoodTwoBinding
import net.symevio.fooddiary.model.network.GooglePlaceModel
import net.symevio.fooddiary.util.Permissions

@AndroidEntryPoint
class FoodFragmentTwo : Hilt_FoodFragmentTwo(R.layout.fragment_food_two), OnMapReadyCallback,
    GoogleMap.OnMarkerClickListener, EasyPermissions.PermissionCallbacks {
    /**
     * Kept as a field so onDestroyView can unregister the same instance that setupViewPager
     * registered.
     */
    private lateinit var myPageChangeCallback: OnPageChangeCallback
    private lateinit var binding: FragmentFoodTwoBinding
    /**
     * Assigned only from a non-null lastLocation result, and then passed to InfoWindowAdapter, the
     * camera and the nearby search.
     */
    private lateinit var currentLocation: Location
    private val locationViewModel: LocationViewModel by viewModels()
    /**
     * Created in onViewCreated; onResume checks it for null before starting updates.
     */
    private var fusedLocationProviderClient: FusedLocationProviderClient? = null
    /**
     * Holds the places in pager order: index i is page i and the tag of the i-th place marker.
     */
    private lateinit var googlePlaceList: ArrayList<GooglePlaceModel>
    /**
     * Search radius in metres, put into the nearby-search query.
     */
    private var radius = 1500
    /**
     * Tracks mMap.isTrafficEnabled so the traffic button can flip it.
     */
    private var isTrafficEnable = false
    private lateinit var mMap: GoogleMap
    private lateinit var locationCallback: LocationCallback
    private lateinit var locationRequest: LocationRequest
    private lateinit var mAuth: FirebaseAuth
    private lateinit var infoWindowAdapter: InfoWindowAdapter
    private lateinit var googlePlaceAdapter: GooglePlaceAdapter
    /**
     * A fetched place is marked saved when its placeId appears in this list.
     */
    private var userSavedLocationId: ArrayList<String> = ArrayList()
    /**
     * The one current-location marker; moveCameraToLocation removes the old one before adding a
     * new one.
     */
    private var currentMarker: Marker? = null


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding = FragmentFoodTwoBinding.bind(view)
        fusedLocationProviderClient =
            LocationServices.getFusedLocationProviderClient(requireContext())
        mAuth = Firebase.auth
        googlePlaceList = ArrayList()
        // Built before the map is ready, since onResume and onPause can come first.
        setupLocationUpdate()

        // getMapAsync calls onMapReady later, and that call sets mMap; the button listeners below
        // read mMap when tapped.
        val mapFragment: SupportMapFragment? =
            childFragmentManager.findFragmentById(R.id.homeMap) as SupportMapFragment?
        mapFragment?.getMapAsync(this)


        binding.btnMapType.setOnClickListener {
            val popupMenu = PopupMenu(requireContext(), it)
            popupMenu.menuInflater.inflate(R.menu.map_type_menu, popupMenu.menu)
            popupMenu.setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    R.id.btnNormal -> mMap.mapType = GoogleMap.MAP_TYPE_NORMAL
                    R.id.btnSatellite -> mMap.mapType = GoogleMap.MAP_TYPE_SATELLITE
                    R.id.btnTerrain -> mMap.mapType = GoogleMap.MAP_TYPE_TERRAIN
                }
                true
            }
            popupMenu.show()
        }

        // The map layer and the flag are always changed together, so the next tap does the
        // opposite.
        binding.enableTraffic.setOnClickListener {
            if (isTrafficEnable) {
                mMap.isTrafficEnabled = false
                isTrafficEnable = false
            } else {
                mMap.isTrafficEnabled = true
                isTrafficEnable = true
            }
        }

        // Only re-centres and re-marks the user; unlike getCurrentLocation it does not run a new
        // place search.
        binding.currentLocationFab.setOnClickListener {
            showCurrentLocation()
        }
        setupViewPager()
    }

    private fun setupViewPager() {
        googlePlaceAdapter = GooglePlaceAdapter()
        // pageMargin is the screen width left over beside one card. For example, a 1080 px screen
        // with an 800 px card and 40 px margin gives 240, so the page at position 1 is moved 240
        // px left and part of it shows beside the current card.
        val cardWidth = resources.getDimension(R.dimen.viewpager_item_width)
        val cardMargin = resources.getDimension(R.dimen.viewpager_item_margin)
        val pageMargin =
            (resources.displayMetrics.widthPixels - cardWidth - cardMargin)

        binding.viewPager.apply {
            adapter = googlePlaceAdapter
            // Keeps up to three pages on each side laid out, so the cards that show beside the
            // current one are already bound.
            offscreenPageLimit = 3
            setPageTransformer { page, position ->
                page.translationX = position * -pageMargin
            }
        }

        // An index outside googlePlaceList is skipped, as an emptied pager still reports page 0.
        // The place's geometry and coordinates must be non-null, or `!!` throws.
        fun animateMarker(position: Int) {
            val place = googlePlaceList.getOrNull(position) ?: return
            val lat = place.geometry?.location?.lat!!
            val lng = place.geometry.location.lng!!

            mMap.animateCamera(
                CameraUpdateFactory.newLatLngZoom(
                    LatLng(
                        lat,
                        lng
                    ), 17f
                )
            )
        }

        // onPageScrolled fires many times during a drag with the index of the leftmost visible
        // page, so the camera moves to that place at zoom 17 until the pager settles.
        myPageChangeCallback = object : OnPageChangeCallback() {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels)
                animateMarker(position)
            }
        }
        binding.viewPager.registerOnPageChangeCallback(myPageChangeCallback)
    }

    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        // Location requests and callbacks are already built, regardless of permission. Only
        // enabling the my-location layer waits for the grant.
        if (Permissions.hasLocationPermission(requireContext())) {
            setupGoogleMap()
        } else Permissions.requestLocationPermissionFragment(this)
    }


    private fun setupLocationUpdate() {
        // Asks for high-accuracy fixes every 10 s, and no more often than every 5 s.
        locationRequest = LocationRequest.create().apply {
            interval = 10_000
            fastestInterval = 5_000
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        }

        // Fixes are only logged; the camera and the place search use lastLocation, not these
        // results.
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                super.onLocationResult(locationResult)
                for (location in locationResult.locations) {
                    Log.d("tag", "location: $location")
                }
            }
        }
    }

    /**
     * Callers reach this only after a permission check (onMapReady) or a grant
     * (onPermissionsGranted), which is why the lint warning is suppressed.
     */
    @SuppressLint("MissingPermission")
    private fun setupGoogleMap() {
        mMap.apply {
            isMyLocationEnabled = true
            uiSettings.isTiltGesturesEnabled = true
            // Keeps the map controls and camera centre clear of the bottom 350 px.
            setPadding(0, 0, 0, 350)
            // The label is needed because inside apply, this is the map; the fragment handles
            // marker taps.
            setOnMarkerClickListener(this@FoodFragmentTwo)
        }
    }

    @SuppressLint("MissingPermission")
    private fun startLocationUpdates() {
        // The main looper makes onLocationResult run on the UI thread; the toast shows only when
        // the request task succeeds.
        fusedLocationProviderClient?.requestLocationUpdates(
            locationRequest,
            locationCallback,
            Looper.getMainLooper()
        )?.addOnCompleteListener { task ->
            if (task.isSuccessful) Toast.makeText(
                requireContext(),
                getString(R.string.location_update_start),
                Toast.LENGTH_SHORT
            ).show()
        }
        // Called right away, without waiting for the request task, so it uses whatever fix is
        // already cached.
        getCurrentLocation()
    }

    @SuppressLint("MissingPermission")
    private fun showCurrentLocation() {
        // Needs an active network first; the location lookup itself runs only when isOnline is
        // true.
        if (isOnline(requireContext())) {
            val task = fusedLocationProviderClient!!.lastLocation
            task.addOnSuccessListener {
                // A null result means no cached fix, and nothing changes, with no message.
                if (it != null) {
                    currentLocation = it
                    // Rebuilt for each fix so the info windows get the newest location.
                    infoWindowAdapter = InfoWindowAdapter(currentLocation, requireContext())
                    mMap.setInfoWindowAdapter(infoWindowAdapter)
                    moveCameraToLocation(currentLocation)
                }
            }.addOnFailureListener {
                Toast.makeText(
                    requireContext(),
                    getString(R.string.failed_data),
                    Toast.LENGTH_SHORT
                ).show()
            }
        } else {
            Toast.makeText(
                requireContext(),
                getString(R.string.internet_connection),
                Toast.LENGTH_SHORT
            )
                .show()
        }
    }

    @SuppressLint("MissingPermission")
    private fun getCurrentLocation() {
        // Same steps as showCurrentLocation, but a fix also starts a nearby search from it.
        if (isOnline(requireContext())) {
            val task = fusedLocationProviderClient!!.lastLocation
            task.addOnSuccessListener {
                if (it != null) {
                    currentLocation = it
                    infoWindowAdapter = InfoWindowAdapter(currentLocation, requireContext())
                    mMap.setInfoWindowAdapter(infoWindowAdapter)
                    moveCameraToLocation(currentLocation)
                    getNearByPlace(currentLocation)
                }
            }.addOnFailureListener {
                Toast.makeText(
                    requireContext(),
                    getString(R.string.failed_data),
                    Toast.LENGTH_SHORT
                ).show()
            }
        } else {
            Toast.makeText(
                requireContext(),
                getString(R.string.internet_connection),
                Toast.LENGTH_SHORT
            )
                .show()
        }
    }

    /**
     * Uses zoom 15, wider than the zoom 17 used for a single place card.
     */
    private fun moveCameraToLocation(location: Location) {
        val cameraUpdate =
            CameraUpdateFactory.newLatLngZoom(
                LatLng(
                    location.latitude,
                    location.longitude
                ), 15F
            )
        val markerOptions = MarkerOptions()
            .position(
                LatLng(
                    location.latitude,
                    location.longitude
                )
            )
            .title(getString(R.string.current_location))
            .snippet(getString(R.string.i_am_here))

        if (currentMarker != null) currentMarker!!.remove()
        currentMarker = mMap.addMarker(markerOptions)
        // This tag lets onMarkerClick tell this marker apart from place markers, whose tags are
        // list indexes.
        currentMarker?.tag = 703
        mMap.animateCamera(cameraUpdate)
    }


    /**
     * Shows the progress bar; the observer hides it again whether the search gave places or not.
     */
    private fun getNearByPlace(currentLocation: Location) {
        binding.foodPb.visibility = View.VISIBLE

        // For a fix at 52.52, 13.40 with radius 1500 this makes
        // location=52.52,13.4&radius=1500&type=restaurant, as Double prints without a trailing
        // zero.
        val location =
            "maps/api/place/nearbysearch/json?location=" +
                    currentLocation.latitude + "," + currentLocation.longitude +
                    "&radius=" + radius +
                    "&type=restaurant" +
                    "&key=YOUR_PLACES_API_KEY"
        // Logs only the part before the key parameter.
        Log.d("tag", "getNearByPlace: ${location.substringBefore("&key=")}")

        locationViewModel.getPlaces(location)
        locationViewModel.places.observe(viewLifecycleOwner) { places ->

            val googlePlaceModelList = places?.googlePlaceModelList

            // An empty or null result clears the old places, cards and markers, so stale pins
            // never outlive a failed search.
            if (!googlePlaceModelList.isNullOrEmpty()) {
                // Both the list and every map marker are cleared first, so indexes start again at
                // 0 and match the new marker tags.
                googlePlaceList.clear()
                mMap.clear()

                val size = googlePlaceModelList.size
                var i = 0
                while (i < size) {
                    // The saved flag is set on the model before it enters the list the adapter
                    // shows.
                    googlePlaceModelList[i].setSaved(userSavedLocationId.contains(googlePlaceModelList[i].placeId))
                    googlePlaceList.add(googlePlaceModelList[i])
                    addMarker(googlePlaceModelList[i], i)

                    i++
                }
                // The adapter gets the list only once every place and marker has been added.
                googlePlaceAdapter.setGooglePlaces(googlePlaceList)
            } else {
                googlePlaceList.clear()
                googlePlaceAdapter.setGooglePlaces(googlePlaceList)
                mMap.clear()
                Toast.makeText(
                    requireContext(),
                    getString(R.string.failed_data),
                    Toast.LENGTH_SHORT
                ).show()
            }
            binding.foodPb.visibility = View.INVISIBLE
        }
    }

    /**
     * position is the place's index in googlePlaceList; as the marker tag it lets onMarkerClick
     * open the matching page. lat and lng must be non-null, or the !! throws.
     */
    private fun addMarker(googlePlaceModel: GooglePlaceModel, position: Int) {
        val lat = googlePlaceModel.geometry?.location?.lat
        val lng = googlePlaceModel.geometry!!.location!!.lng

        val markerOptions = MarkerOptions()
            .position(LatLng(lat!!, lng!!))
            .title(googlePlaceModel.name)
            .snippet(googlePlaceModel.vicinity)

        markerOptions.icon(getCustomIcon())

        val mMarker = mMap.addMarker(markerOptions)
        mMarker?.tag = position
    }

    /**
     * Tints the ic_food drawable lightGreen and draws it into a new ARGB_8888 bitmap of its own
     * size; this runs once for each marker. The drawable must load, or the !! throws.
     */
    private fun getCustomIcon(): BitmapDescriptor {
        val background = ContextCompat.getDrawable(requireContext(), R.drawable.ic_food)
        background?.setTint(resources.getColor(R.color.lightGreen, null))
        background?.setBounds(0, 0, background.intrinsicWidth, background.intrinsicHeight)

        val bitmap = Bitmap.createBitmap(
            background?.intrinsicWidth!!,
            background.intrinsicHeight,
            Bitmap.Config.ARGB_8888
        )
        background.draw(Canvas(bitmap))
        return BitmapDescriptorFactory.fromBitmap(bitmap)
    }

    /**
     * Removing the same callback object that startLocationUpdates registered is what stops the
     * updates.
     */
    private fun stopLocationUpdates() {
        fusedLocationProviderClient?.removeLocationUpdates(locationCallback)
        Log.d("tag", "stopLocationUpdates: Location Update Stop")
    }

    /**
     * Paired with onResume, so location updates run only while the fragment is resumed.
     */
    override fun onPause() {
        super.onPause()
        stopLocationUpdates()
    }

    override fun onResume() {
        super.onResume()
        if (fusedLocationProviderClient != null) {
            // Without permission nothing starts here; after a grant, updates start on a later
            // onResume.
            if (Permissions.hasLocationPermission(requireContext())) {
                startLocationUpdates()
                if (currentMarker != null) currentMarker!!.remove()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Updates are removed here as well as in onPause, and the page callback is removed because
        // the pager's view is going away.
        fusedLocationProviderClient?.removeLocationUpdates(locationCallback)
        binding.viewPager.unregisterOnPageChangeCallback(myPageChangeCallback)
    }

    override fun onMarkerClick(marker: Marker): Boolean {
        // The cast holds because every marker added here gets an Int tag: a list index or the
        // current-location tag.
        val markerTag = marker.tag as Int

        // Tag 703 is the current-location marker, not a page, so a tap on it leaves the pager.
        if (markerTag != 703) binding.viewPager.setCurrentItem(markerTag, true)
        Log.d("tag", "onMarkerClick: $markerTag")
        // Returning false lets the map's default behaviour run as well: it shows the info window
        // and moves the camera to the marker.
        return false
    }

    /**
     * Returns true only when the active network's transport is cellular, Wi-Fi or Ethernet. With
     * no active network the capabilities are null and the result stays false. It looks only at the
     * transport type, not at whether the connection works.
     */
    private fun isOnline(context: Context): Boolean {
        var result = false
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        connectivityManager.apply {
            getNetworkCapabilities(activeNetwork)?.run {
                result = when {
                    hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> {
                        Log.i("Internet", "NetworkCapabilities.TRANSPORT_CELLULAR")
                        true
                    }
                    hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> {
                        Log.i("Internet", "NetworkCapabilities.TRANSPORT_WIFI")
                        true
                    }
                    hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> {
                        Log.i("Internet", "NetworkCapabilities.TRANSPORT_ETHERNET")
                        true
                    }
                    else -> false
                }
            }
        }
        return result
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // EasyPermissions reads the results and calls onPermissionsGranted or onPermissionsDenied
        // on this fragment.
        EasyPermissions.onRequestPermissionsResult(
            requestCode,
            permissions,
            grantResults,
            this
        )
    }

    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
        // Turns on the my-location layer; location updates wait for the next onResume.
        setupGoogleMap()
    }

    override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
        // If the user chose never to be asked again, only the settings screen can grant it;
        // otherwise the request is shown again.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            showSettingsDialog()
        } else Permissions.requestLocationPermissionFragment(this)
    }

    private fun showSettingsDialog() {
        val builder: AlertDialog.Builder = AlertDialog.Builder(
            requireContext()
        )
        builder.setTitle(getString(R.string.need_permissions))
        builder.setMessage(getString(R.string.location_permission_desc))
        builder.setPositiveButton(
            getString(R.string.go_setting)
        ) { _, _ ->
            openSettings()
        }
        builder.setNegativeButton(
            getString(R.string.cancel)
        ) { dialog, _ ->
            dialog.dismiss()
        }
        // The positive button opens this app's settings page; cancel just closes the dialog.
        builder.show()
    }

    @Suppress("DEPRECATION")
    private fun openSettings() {
        // Opens the system details page for this app's package. If no activity handles the intent,
        // the exception is caught and only printed, so nothing crashes.
        try {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            val uri = Uri.fromParts(
                "package",
                requireActivity().packageName, null
            )
            intent.data = uri
            startActivityForResult(intent, 101)
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }
    }
}

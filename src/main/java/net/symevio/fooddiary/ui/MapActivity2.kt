/*
 * Lets the user pick a place on a Google map and returns its address and coordinates to the
 * activity that started it. When the map is ready, the device's last known location is
 * reverse-geocoded on the IO dispatcher and marked on the map. Each map tap clears the existing
 * markers and geocodes the tapped point the same way. Every successful lookup overwrites the shown
 * address text and the stored latitude and longitude, so the select button returns the result of
 * the last lookup that succeeded.
 */
package net.symevio.fooddiary.ui

import android.app.Activity
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.symevio.fooddiary.R
import net.symevio.fooddiary.databinding.ActivityMap2Binding
import java.io.IOException
import java.util.Locale

@AndroidEntryPoint
class MapActivity2 : AppCompatActivity(), OnMapReadyCallback, View.OnClickListener,
    GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener {

    private lateinit var binding: ActivityMap2Binding
    private var fusedLocationProviderClient: FusedLocationProviderClient? = null
    /**
     * Coordinates of the last successfully geocoded point. They stay 0.0 until a lookup succeeds,
     * and a failed or empty lookup keeps the previous values.
     */
    private var mLatitude = 0.0
    private var mLongitude = 0.0
    /**
     * Markers added by lookups. A map tap removes each listed marker from the map before the new
     * point is geocoded.
     */
    private var markerList =ArrayList<Marker>()
    /**
     * Assigned in onMapReady. Both lookups add markers to it, which is why they are only started
     * from map callbacks.
     */
    private lateinit var mMap:GoogleMap

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMap2Binding.inflate(layoutInflater)
        setContentView(binding.root)
        setupActionBar()

        binding.selectBtn.setOnClickListener(this)

        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this)


        // The layout must contain a SupportMapFragment with the id map. Its onMapReady callback
        // arrives once the map is usable.
        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(this)
    }

    private fun setupActionBar() {
        setSupportActionBar(binding.map2Toolbar)
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setHomeAsUpIndicator(R.drawable.ic_black_color_back)
            actionBar.title = resources.getString(R.string.get_address)
        }
        binding.map2Toolbar.setNavigationOnClickListener { finish() }
    }

    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap

        mMap.uiSettings.isZoomControlsEnabled = true

        mMap.setOnMapClickListener(this)
        mMap.setOnMarkerClickListener(this)

        // The client is set in onCreate, which runs before this callback, so the non-null
        // assertion holds here.
        val lastLocation = fusedLocationProviderClient!!.lastLocation
        lastLocation.addOnSuccessListener{location->
            // No location is known yet on this device
            if (location == null) return@addOnSuccessListener
            lifecycleScope.launch {
                getAddress(
                    location.latitude,
                    location.longitude)
            }


        }

    }
    /**
     * Reverse-geocodes a point and takes the first result. It joins that result's address lines
     * with commas, marks the point zoomed to level 17, and records it as the current choice. An
     * IOException from the geocoder is only logged and changes nothing.
     */
    suspend fun getAddress(lat:Double,lng:Double){
        val geocoder = Geocoder(this, Locale.getDefault())
        try {
            // The lookup may go over the network, so it runs off the main thread.
            val listAddress:List<Address>?=withContext(Dispatchers.IO){geocoder.getFromLocation(lat,lng,1)}
            // No address found for this position
            if (listAddress.isNullOrEmpty()) return
            val currentAddress=listAddress[0]
            Log.d("tag", "currentAddress: " + currentAddress)
            val builder=StringBuilder()
            // maxAddressLineIndex is inclusive. For example, the lines "12 Main St" and
            // "Springfield" build "12 Main St,Springfield,", and the trailing comma is dropped
            // next.
            for(i in 0..currentAddress.maxAddressLineIndex){
                builder.append(currentAddress.getAddressLine(i)).append(",")
            }
            // Removes the comma appended after the last address line.
            builder.deleteCharAt(builder.length-1)
            val latLng=LatLng(lat,lng)
            val markerOptions = MarkerOptions().position(latLng).title(builder.toString())
            val zoomLevel=17.0f
            val marker=mMap.addMarker(markerOptions)
            val cameraUpdate=CameraUpdateFactory.newLatLngZoom(latLng, zoomLevel)
            mMap.animateCamera(cameraUpdate)

            markerList.add(marker!!)

            binding.addressTv.setText(builder.toString())
            mLatitude=lat
            mLongitude=lng
            Log.d("tag", "getAddress: "+builder+", "+mLatitude+", "+ mLongitude)

        }catch (e: IOException){
            Log.d("tag", "getAddress: "+e.message)
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        if(fusedLocationProviderClient!=null){
            fusedLocationProviderClient=null
        }
    }

    /**
     * Returns the shown address and the stored coordinates with RESULT_OK. If no lookup has
     * succeeded, these are the address view's initial text and 0.0, 0.0.
     */
    override fun onClick(v: View?) {
        if(v!!.id==R.id.select_btn){
            val intent=Intent()
            intent.putExtra("address",binding.addressTv.text.toString())
            intent.putExtra("latitude", mLatitude)
            intent.putExtra("longitude", mLongitude)
            setResult(Activity.RESULT_OK,intent)
            finish()
        }

    }

    /**
     * Clears the earlier markers so the tapped point's marker replaces them, then geocodes the
     * tapped point.
     */
    override fun onMapClick(latLng: LatLng) {
        if(markerList.size>=1){
            for(marker in markerList){
                marker.remove()
            }

        }
        lifecycleScope.launch {
            getAddress2(
                latLng.latitude,
                latLng.longitude)
        }

    }
    /**
     * Works the same way as getAddress, except the camera pans to the point and keeps the current
     * zoom.
     */
    private suspend fun getAddress2(lat:Double,lng:Double){
        val geocoder = Geocoder(this, Locale.getDefault())
        try {
            val listAddress:List<Address>?=withContext(Dispatchers.IO){geocoder.getFromLocation(lat,lng,1)}
            // No address found for this position
            if (listAddress.isNullOrEmpty()) return
            val currentAddress=listAddress[0]
            Log.d("tag", "currentAddress: " + currentAddress)
            val builder=StringBuilder()
            for(i in 0..currentAddress.maxAddressLineIndex){
                builder.append(currentAddress.getAddressLine(i)).append(",")
            }
            builder.deleteCharAt(builder.length-1)
            val latLng=LatLng(lat,lng)
            val markerOptions = MarkerOptions().position(latLng).title(builder.toString())
            val marker=mMap.addMarker(markerOptions)
            val cameraUpdate=CameraUpdateFactory.newLatLng(latLng)
            mMap.animateCamera(cameraUpdate)

            markerList.add(marker!!)

            binding.addressTv.setText(builder.toString())
            mLatitude=lat
            mLongitude=lng
            Log.d("tag", "getAddress: "+builder+", "+mLatitude+", "+ mLongitude)

        }catch (e: IOException){
            Log.d("tag", "getAddress: "+e.message)
        }
    }


    /**
     * Returning false keeps the map's default marker click behaviour, which may also move the
     * camera to the marker.
     */
    override fun onMarkerClick(marker: Marker): Boolean {
        marker.showInfoWindow()
        return false
    }
}

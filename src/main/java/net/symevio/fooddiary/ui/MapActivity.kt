/*
 * Builds everything from the extras of the starting intent. setupActionBar titles the toolbar with
 * "name". onMapReady runs once the SupportMapFragment's map has loaded; it places a single marker
 * and moves the camera there.
 */
package net.symevio.fooddiary.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import dagger.hilt.android.AndroidEntryPoint
import net.symevio.fooddiary.R
import net.symevio.fooddiary.databinding.ActivityMapBinding

/**
 * Shows one post's place: a marker at the extras "latitude"/"longitude", titled with "name" and
 * with "location" as its snippet, and the camera on it.
 */
@AndroidEntryPoint
class MapActivity : AppCompatActivity(), OnMapReadyCallback {

    private lateinit var binding: ActivityMapBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMapBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupActionBar()

        // The cast fails at start if the layout has no SupportMapFragment with the id map.
        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(this)
    }

    private fun setupActionBar() {
        setSupportActionBar(binding.mapToolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_black_color_back)
            title = intent.getStringExtra("name")
        }
        binding.mapToolbar.setNavigationOnClickListener { finish() }
    }

    override fun onMapReady(googleMap: GoogleMap) {
        googleMap.uiSettings.isZoomControlsEnabled = true

        // Missing coordinates default to 0.0, so a post without them shows at latitude 0,
        // longitude 0.
        val latLng = LatLng(
            intent.getDoubleExtra("latitude", 0.0),
            intent.getDoubleExtra("longitude", 0.0)
        )
        val markerOptions = MarkerOptions()
            .position(latLng)
            .title(intent.getStringExtra("name"))
            .snippet(intent.getStringExtra("location"))
        // addMarker's result is nullable; the safe call then skips the info window, which
        // otherwise opens without a tap.
        googleMap.addMarker(markerOptions)?.showInfoWindow()
        // animateCamera moves smoothly instead of jumping, centring on the marker at zoom 17.
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17.0f))
    }
}

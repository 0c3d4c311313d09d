// Stand-in for Google Maps' SupportMapFragment, OnMapReadyCallback, UiSettings, CameraUpdate and
// CameraUpdateFactory. No map renderer here: the fragment's view paints a plain background and a
// dot (or the marker's icon) per marker, placed by Web Mercator from the camera target and zoom;
// a tap becomes onMapClick with the LatLng under it, or a marker tap with its info window.
package com.google.android.gms.maps

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sinh

fun interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap)
}

class UiSettings {
    var isZoomControlsEnabled = false
    var isTiltGesturesEnabled = true
}

/** zoom null keeps the camera's zoom. */
class CameraUpdate(val target: LatLng, val zoom: Float?)

object CameraUpdateFactory {
    fun newLatLng(latLng: LatLng) = CameraUpdate(latLng, null)
    fun newLatLngZoom(latLng: LatLng, zoom: Float) = CameraUpdate(latLng, zoom)
}

class SupportMapFragment : Fragment() {
    private val map = GoogleMap()
    private val waiting = ArrayList<OnMapReadyCallback>()

    /**
     * The map is ready once this fragment has its view. As with the service, the callback comes later
     * on the main thread, never from within this call, and not once the view is gone.
     */
    fun getMapAsync(callback: OnMapReadyCallback) {
        if (view != null) ready(callback) else waiting += callback
    }

    private fun ready(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post { if (view != null) callback.onMapReady(map) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        MapCanvas(inflater.context, map)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        waiting.forEach(::ready)
        waiting.clear()
    }
}

private class MapCanvas(context: Context, private val map: GoogleMap) : FrameLayout(context) {
    private val density = resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.RED }
    private var window: View? = null

    init {
        setWillNotDraw(false)
        map.onChange = Runnable { refresh() }
        refresh()
    }

    /** Rebuilds the info window of the marker that has it open, then redraws. */
    private fun refresh() {
        window?.let { removeView(it) }
        window = map.infoWindowMarker?.let { windowFor(it) }
        window?.let {
            (it.parent as? ViewGroup)?.removeView(it)
            addView(it, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        }
        requestLayout()
        invalidate()
    }

    private fun windowFor(marker: Marker): View {
        val adapter = map.infoWindowAdapter
        adapter?.getInfoWindow(marker)?.let { return it }
        val contents = adapter?.getInfoContents(marker) ?: TextView(context).apply {
            text = listOfNotNull(marker.title, marker.snippet).joinToString("\n")
            setTextColor(Color.BLACK)
        }
        (contents.parent as? ViewGroup)?.removeView(contents)
        return FrameLayout(context).apply {
            setBackgroundColor(Color.WHITE)
            val pad = (8 * density).toInt()
            setPadding(pad, pad, pad, pad)
            addView(contents)
        }
    }

    // World size in pixels at the camera's zoom: 256 dp tiles, doubled per zoom level.
    private fun worldSize() = 256.0 * density * 2.0.pow(map.cameraPosition.zoom.toDouble())

    private fun worldX(p: LatLng) = (p.longitude + 180) / 360 * worldSize()

    private fun worldY(p: LatLng): Double {
        val s = sin(Math.toRadians(p.latitude.coerceIn(-85.0511, 85.0511)))
        return (0.5 - ln((1 + s) / (1 - s)) / (4 * PI)) * worldSize()
    }

    private fun centreX() = (map.padding[0] + width - map.padding[2]) / 2.0
    private fun centreY() = (map.padding[1] + height - map.padding[3]) / 2.0

    private fun toScreen(p: LatLng): PointF {
        val target = map.cameraPosition.target
        return PointF(
            (worldX(p) - worldX(target) + centreX()).toFloat(),
            (worldY(p) - worldY(target) + centreY()).toFloat()
        )
    }

    private fun toLatLng(x: Float, y: Float): LatLng {
        val size = worldSize()
        val target = map.cameraPosition.target
        val wx = worldX(target) + x - centreX()
        val wy = worldY(target) + y - centreY()
        val lat = Math.toDegrees(atan(sinh(PI * (1 - 2 * wy / size))))
        val lng = wx / size * 360 - 180
        return LatLng(lat, (lng + 540) % 360 - 180)
    }

    /** Height of the marker's drawing above its point. */
    private fun lift(marker: Marker) = marker.icon?.bitmap?.height?.toFloat() ?: (8 * density)

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(
            when (map.mapType) {
                GoogleMap.MAP_TYPE_SATELLITE -> 0xFF3E4A3C.toInt()
                GoogleMap.MAP_TYPE_TERRAIN -> 0xFFDDE6C6.toInt()
                else -> 0xFFEEEAE2.toInt()
            }
        )
        for (marker in map.markers) {
            val p = toScreen(marker.position)
            val icon = marker.icon?.bitmap
            if (icon != null) canvas.drawBitmap(icon, p.x - icon.width / 2f, p.y - icon.height, null)
            else canvas.drawCircle(p.x, p.y, 8 * density, paint)
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        val view = window ?: return
        val marker = map.infoWindowMarker ?: return
        val p = toScreen(marker.position)
        val x = (p.x - view.measuredWidth / 2f).toInt()
        val y = (p.y - lift(marker) - view.measuredHeight).toInt()
        view.layout(x, y, x + view.measuredWidth, y + view.measuredHeight)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            // The topmost (last added) marker whose drawing is under the finger takes the tap.
            val hit = map.markers.lastOrNull {
                val p = toScreen(it.position)
                val half = lift(it) / 2
                hypot(event.x - p.x, event.y - (p.y - half)) <= maxOf(half, 24 * density)
            }
            if (hit != null) map.tap(hit) else map.tap(toLatLng(event.x, event.y))
        }
        return true
    }
}

/*
 * Wraps EasyPermissions so screens name a permission group instead of its permission strings and
 * rationale text. The has- functions check grants, and the request functions ask from an activity
 * or a fragment, each with its own fixed code. On systems before API 33, the notification check
 * answers yes and its request does nothing.
 */
package net.symevio.fooddiary.util

import android.Manifest
import android.app.Activity
import android.content.Context
import android.os.Build
import androidx.fragment.app.Fragment
import com.vmadalin.easypermissions.EasyPermissions
import net.symevio.fooddiary.R

/**
 * Runtime permission checks and requests. Results reach the caller's
 * EasyPermissions.PermissionCallbacks with these request codes.
 */
object Permissions {
    /**
     * STORAGE_CODE and LOCATION_CODE are public so other code can tell their answers apart; the
     * other two codes are visible only inside this object.
     */
    const val STORAGE_CODE = 100
    private const val CONTACT_CODE = 200
    const val LOCATION_CODE = 300
    private const val NOTIFICATION_CODE = 400

    /**
     * Fine and coarse location are asked for together, and hasPermissions is true only when both
     * are granted.
     */
    private val location =
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    // Picking images needs READ_MEDIA_IMAGES from API 33 and READ_EXTERNAL_STORAGE before it.
    private val storage
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.READ_EXTERNAL_STORAGE

    fun hasLocationPermission(context: Context) = EasyPermissions.hasPermissions(context, *location)

    fun requestLocationPermissionActivity(activity: Activity) = EasyPermissions.requestPermissions(
        activity, activity.getString(R.string.location_permission_desc), LOCATION_CODE, *location
    )

    fun requestLocationPermissionFragment(fragment: Fragment) = EasyPermissions.requestPermissions(
        fragment, fragment.getString(R.string.location_permission_desc), LOCATION_CODE, *location
    )

    fun hasStoragePermission(context: Context) = EasyPermissions.hasPermissions(context, storage)

    fun requestStoragePermission(activity: Activity) = EasyPermissions.requestPermissions(
        activity, activity.getString(R.string.storage_permission_desc), STORAGE_CODE, storage
    )

    fun hasContactPermission(context: Context) =
        EasyPermissions.hasPermissions(context, Manifest.permission.READ_CONTACTS)

    fun requestContactPermissionFragment(fragment: Fragment) = EasyPermissions.requestPermissions(
        fragment, fragment.getString(R.string.contacts_permission_desc), CONTACT_CODE,
        Manifest.permission.READ_CONTACTS
    )

    // POST_NOTIFICATIONS exists from API 33; before it notifications need no grant.
    fun hasNotificationPermission(context: Context) =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                EasyPermissions.hasPermissions(context, Manifest.permission.POST_NOTIFICATIONS)

    fun requestNotificationPermission(fragment: Fragment) {
        // Before API 33 this returns without asking, so no callback follows and a caller waiting
        // for one would never get it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        EasyPermissions.requestPermissions(
            fragment, fragment.getString(R.string.notifications_permission_desc), NOTIFICATION_CODE,
            Manifest.permission.POST_NOTIFICATIONS
        )
    }
}

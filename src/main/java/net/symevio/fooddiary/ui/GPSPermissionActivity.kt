/*
 * Gates the way to the dashboard on location access. onCreate and the button both run
 * checkLocationPermission, which either moves on at once or asks through Permissions. The system's
 * answer comes back to onRequestPermissionsResult, which hands it to EasyPermissions, and
 * EasyPermissions then calls onPermissionsGranted or onPermissionsDenied. A grant moves on, a
 * plain denial asks again, and a permanent denial offers the app's page in the system settings
 * instead.
 */
package net.symevio.fooddiary.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.vmadalin.easypermissions.EasyPermissions
import net.symevio.fooddiary.R
import net.symevio.fooddiary.databinding.ActivityGpsPermissionBinding
import net.symevio.fooddiary.util.Permissions

/**
 * Location gate before the dashboard: with the location permission the user goes on to
 * DashboardActivity, otherwise it is asked for here.
 */
class GPSPermissionActivity : AppCompatActivity(), EasyPermissions.PermissionCallbacks {

    private lateinit var binding: ActivityGpsPermissionBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityGpsPermissionBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The button asks again, e.g. after the permission was granted in the system settings.
        binding.allowLocationBtn.setOnClickListener { checkLocationPermission() }
        checkLocationPermission()
    }

    private fun checkLocationPermission() {
        if (Permissions.hasLocationPermission(this)) {
            goToDashboard()
            return
        }
        Permissions.requestLocationPermissionActivity(this)
    }

    private fun goToDashboard() {
        startActivity(Intent(this, DashboardActivity::class.java))
        // finish takes this screen off the back stack, so Back from the dashboard does not return
        // to the gate.
        finish()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Without this hand-off, neither of the EasyPermissions callbacks below would ever run.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
        goToDashboard()
    }

    override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
        // Once the system stops showing its dialog, asking again would change nothing, so the
        // settings dialog is offered instead.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            showSettingsDialog()
        } else {
            // A plain denial asks again straight away, so the request repeats until the user
            // grants it or denies it permanently.
            Permissions.requestLocationPermissionActivity(this)
        }
    }

    private fun showSettingsDialog() {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.need_permissions))
            .setMessage(getString(R.string.location_permission_desc))
            .setPositiveButton(getString(R.string.goto_settings)) { _, _ -> openSettings() }
            .setNegativeButton(getString(R.string.cancel)) { dialog, _ -> dialog.dismiss() }
            .show()
    }

    private fun openSettings() {
        try {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            // The "package" URI opens the details page of this app rather than the list of all
            // apps.
            intent.data = Uri.fromParts("package", packageName, null)
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }
    }
}

/*
 * Builds its screen from root_preferences and intercepts clicks. The keys "profile", "privacy" and
 * "permission_info" each open an activity, the profile one with the signed-in uid as its "uid"
 * extra. Every other key goes to the default handling.
 */
package net.symevio.fooddiary.ui.settings

import android.content.Intent
import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import dagger.hilt.android.AndroidEntryPoint
import net.symevio.fooddiary.R
import net.symevio.fooddiary.ui.PermissionInfoActivity
import net.symevio.fooddiary.ui.PrivacyActivity
import net.symevio.fooddiary.ui.UserProfileActivity

/**
 * Settings tab. The "notification" switch lives in the default shared preferences, where
 * MyFirebaseMessagingService reads it; the other entries open the own profile and the info screens.
 */
@AndroidEntryPoint
class SettingsFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.root_preferences, rootKey)
    }

    override fun onPreferenceTreeClick(preference: Preference): Boolean {
        // The else branch returns from the function, so only the three known keys reach
        // startActivity.
        val intent = when (preference.key) {
            "profile" -> Intent(requireContext(), UserProfileActivity::class.java)
                .putExtra("uid", Firebase.auth.uid)
            "privacy" -> Intent(requireContext(), PrivacyActivity::class.java)
            "permission_info" -> Intent(requireContext(), PermissionInfoActivity::class.java)
            else -> return super.onPreferenceTreeClick(preference)
        }
        startActivity(intent)
        // Returning true marks the click as handled, so the preference framework does nothing more
        // with it.
        return true
    }
}

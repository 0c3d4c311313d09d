/*
 * Hosts the signed-in dashboard, where a bottom navigation bar and the action bar both follow one
 * NavController. Four destinations are top level, so the action bar shows no Up arrow on them.
 * Each time the activity starts with a signed-in user, it fetches the Firebase Cloud Messaging
 * token and stores it under that user's node in the Realtime Database. Pressing back on the home
 * destination asks the user to confirm before the activity closes, and back anywhere else behaves
 * as usual.
 */
package net.symevio.fooddiary.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AlertDialog
import androidx.navigation.NavController
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.auth.ktx.auth
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.ktx.messaging
import dagger.hilt.android.AndroidEntryPoint
import net.symevio.fooddiary.R
import net.symevio.fooddiary.databinding.ActivityDashBoardBinding

@AndroidEntryPoint
class DashboardActivity : Hilt_DashboardActivity(){

    private val mAuth = Firebase.auth

    private lateinit var binding : ActivityDashBoardBinding
    private lateinit var navController : NavController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityDashBoardBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        // The non-null assertion relies on setSupportActionBar running on the line above; if that
        // call were reordered, this line would throw.
        supportActionBar!!.setTitle(R.string.app_name)

        val navView: BottomNavigationView = binding.navView
        // This lookup only works after setContentView, because the nav host fragment is found in
        // the inflated layout.
        navController = findNavController(R.id.nav_host_fragment)
        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        val appBarConfiguration = AppBarConfiguration(
            setOf(
                R.id.navigation_home, R.id.navigation_follow_user,R.id.navigation_my_food, R.id.navigation_settings
            )
        )
        setupActionBarWithNavController(navController, appBarConfiguration)
        navView.setupWithNavController(navController)
    }

    override fun onStart() {
        super.onStart()
        // The token is refreshed on every start, not only on first creation, and nothing is
        // fetched while no user is signed in.
        if (mAuth.currentUser != null){
            getUserToken()
        }
    }

    private fun getUserToken() {
        // The fetch is asynchronous and only a success listener is attached, so a failed fetch
        // leaves the stored token unchanged.
        Firebase.messaging.token.addOnSuccessListener {
            val map : HashMap<String, Any> = HashMap()
            map["token"] = it
            Log.d("tag", "getUserToken: received")
            // updateChildren writes only the "token" key, so the user node's other fields are left
            // as they are. The uid is read when the listener fires, not when the request was made;
            // nothing is written if the user has signed out by then.
            val uid = Firebase.auth.uid ?: return@addOnSuccessListener
            Firebase.database.reference.child("Users").child(uid).updateChildren(map)
        }
    }

    /**
     * MissingSuperCall is suppressed because the home branch does not call super; there, the
     * dialog decides whether the activity finishes.
     */
    @Deprecated("Deprecated in Java")
    @SuppressLint("MissingSuperCall")
    override fun onBackPressed() {
        Log.d("tag", "onBackPressed called!")
        // A null current destination falls through to the default back behaviour.
        when (navController.currentDestination?.id) {
            R.id.navigation_home -> {
                showEndDialog()
            }
            else -> super.onBackPressed()
        }
    }

    private fun showEndDialog() {
        AlertDialog.Builder(this)
            .setIcon(R.drawable.ic_logo)
            .setTitle(getString(R.string.app_name))
            .setMessage(getString(R.string.do_you_want_to_exit))
            .setPositiveButton(getString(R.string.yes)) { dialog, _ ->
                dialog.dismiss()
                // Confirming exit finishes this activity, which leaves the dashboard.
                finish()
            }
            .setNegativeButton(getString(R.string.cancel)) { dialog, _ ->
                dialog.dismiss()
            }
            .create()
            .show()
    }

}

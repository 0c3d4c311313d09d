/*
 * Offers two ways in. The first is Google through FirebaseUI: signInLauncher starts it and hands
 * the result to onSignInResult. The second is the phone button, which passes to PhoneLoginActivity
 * and closes this screen. After a Google sign-in succeeds, checkUserExist reads Users/<uid> once.
 * A record leads to GPSPermissionActivity; no record leads to NewUserProfileActivity with the
 * account's name, email and photo. In both cases this screen finishes.
 */
package net.symevio.fooddiary.ui

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.firebase.ui.auth.AuthUI
import com.firebase.ui.auth.FirebaseAuthUIActivityResultContract
import com.firebase.ui.auth.data.model.FirebaseAuthUIAuthenticationResult
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.ktx.auth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import net.symevio.fooddiary.R
import net.symevio.fooddiary.databinding.ActivityLoginBinding

/**
 * Sign-in screen: Google sign-in through FirebaseUI, or phone sign-in in PhoneLoginActivity. A
 * signed-in user is routed by whether a Users/<uid> record exists.
 */
class LoginActivity : AppCompatActivity() {

    private lateinit var binding: ActivityLoginBinding

    /**
     * registerForActivityResult has to run before the activity is started, so the launcher is a
     * property created with the activity rather than on click.
     */
    private val signInLauncher = registerForActivityResult(
        FirebaseAuthUIActivityResultContract()
    ) {
        onSignInResult(it)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.googleSignInBtn.setOnClickListener { showGoogleSignIn() }
        binding.phoneSignInBtn.setOnClickListener {
            startActivity(Intent(this, PhoneLoginActivity::class.java))
            finish()
        }
    }

    private fun showGoogleSignIn() {
        val providers = arrayListOf(
            AuthUI.IdpConfig.GoogleBuilder().build()
        )

        // Google is the only provider, and the same policy URL serves as both the terms of service
        // and the privacy policy.
        val signInIntent = AuthUI
            .getInstance()
            .createSignInIntentBuilder()
            .setIsSmartLockEnabled(false)
            .setTheme(R.style.Theme_FoodDiary_DarkActionBar)
            .setAvailableProviders(providers)
            .setTosAndPrivacyPolicyUrls(
                getString(R.string.url_policy),
                getString(R.string.url_policy)
            )
            .build()

        signInLauncher.launch(signInIntent)
    }

    /**
     * Anything but RESULT_OK leaves the user on this screen to try again.
     */
    private fun onSignInResult(result: FirebaseAuthUIAuthenticationResult) {
        Log.d("tag", "onSignInResult: ${result.idpResponse}")
        if (result.resultCode == RESULT_OK) {
            checkUserExist(Firebase.auth.currentUser!!)
        }
    }

    private fun checkUserExist(firebaseUser: FirebaseUser) {
        Firebase.database.getReference("Users")
            .child(firebaseUser.uid)
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    if (snapshot.exists()) {
                        // Known users still pass the location gate before reaching the dashboard.
                        startActivity(Intent(this@LoginActivity, GPSPermissionActivity::class.java))
                    } else {
                        registerNewUser(firebaseUser)
                    }
                    // finish runs after either branch, so Back from the next screen does not come
                    // back here.
                    finish()
                }

                // On a failed read nothing happens, and the screen stays open.
                override fun onCancelled(error: DatabaseError) {
                }
            })
    }

    /**
     * NewUserProfileActivity needs all three extras once "email" is present, so missing values are
     * sent as empty text.
     */
    private fun registerNewUser(firebaseUser: FirebaseUser) {
        val intent = Intent(this, NewUserProfileActivity::class.java)
        intent.putExtra("name", firebaseUser.displayName ?: "")
        intent.putExtra("email", firebaseUser.email ?: "")
        intent.putExtra("profileUrl", firebaseUser.photoUrl?.toString() ?: "")
        startActivity(intent)
    }
}

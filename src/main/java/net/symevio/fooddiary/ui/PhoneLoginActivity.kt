/*
 * Runs FirebaseUI phone sign-in and sends the signed-in user on by whether Users/<uid> already
 * exists in the Realtime Database. An existing record leads to GPSPermissionActivity, a missing
 * one to NewUserProfileActivity. Any result other than success closes every activity in the task.
 * Each forward route finishes this activity, so back never returns to it.
 */
package net.symevio.fooddiary.ui

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.firebase.ui.auth.AuthUI
import com.firebase.ui.auth.FirebaseAuthUIActivityResultContract
import com.firebase.ui.auth.data.model.FirebaseAuthUIAuthenticationResult
import com.firebase.ui.auth.data.model.UserCancellationException
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.ktx.auth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import dagger.hilt.android.AndroidEntryPoint
import net.symevio.fooddiary.R

@AndroidEntryPoint
class PhoneLoginActivity : AppCompatActivity() {

    /**
     * The Activity Result API requires registration before the activity is started; a field
     * initializer meets that, and the callback also receives results delivered after recreation.
     */
    private val signInLauncher = registerForActivityResult(
        FirebaseAuthUIActivityResultContract()
    ) {
        onSignInResult(it)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Sign-in launches on the first onCreate only; after recreation the flow already shown
        // delivers its result here.
        if (savedInstanceState == null) showPhoneSignIn()
    }

    private fun showPhoneSignIn() {
        // Phone number is the only sign-in method offered.
        val providers = arrayListOf(
            AuthUI.IdpConfig.PhoneBuilder().build()
        )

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

    private fun onSignInResult(result: FirebaseAuthUIAuthenticationResult) {
        Log.d("tag", "onSignInResult: ${result.idpResponse}")
        // RESULT_OK covers both new and returning users; the database lookup decides which of the
        // two this is.
        when (result.resultCode) {
            RESULT_OK -> {
                //user registered or logged in
                checkUserExist(Firebase.auth.currentUser!!)
            }
            else -> {
                // Covers a cancelled or failed sign-in alike: finishAffinity closes this screen
                // and every activity below it in the task.
                try {
                    finishAffinity()
                } catch (e: UserCancellationException) {
                    e.printStackTrace()
                }
            }
        }
    }

    private fun checkUserExist(firebaseUser: FirebaseUser) {
        // A one-time read, not a live listener. Only the node's existence is checked, and its
        // contents are never read.
        Firebase.database.getReference("Users")
            .child(firebaseUser.uid)
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    // Any data at Users/<uid> counts as an existing user, even a record holding
                    // only some fields.
                    if (snapshot.exists()) {
                        //user exist go to GPSPermissionActivity
                        val intent = Intent(this@PhoneLoginActivity, GPSPermissionActivity::class.java)
                        startActivity(intent)
                        finish()
                    } else {
                        //new user
                        registerNewUser()
                    }
                }

                // If the read is cancelled, the error is shown and this activity closes.
                override fun onCancelled(error: DatabaseError) {
                    Toast.makeText(this@PhoneLoginActivity, error.message, Toast.LENGTH_SHORT).show()
                    finish()
                }
            })
    }

    private fun registerNewUser() {
        // No extras are passed, so NewUserProfileActivity takes its phone path and the user types
        // name and email.
        val intent = Intent(this, NewUserProfileActivity::class.java)
        startActivity(intent)
        finish()
    }

    private fun goToUserProfileActivity() {
        // Opens UserProfileActivity and finishes this screen, so back does not return to sign-in.
        val intent = Intent(this, UserProfileActivity::class.java)
        startActivity(intent)
        finish()
    }
}

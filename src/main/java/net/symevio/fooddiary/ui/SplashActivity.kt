/*
 * Sends the app to its first real screen once the splash title animation ends. The status bar is
 * hidden and anim_splash plays on the title; when the animation ends, a further 500 ms passes
 * before routing. A signed-out user goes to login. A signed-in user triggers a one-time read of
 * their Users record: if it exists the GPS permission screen opens, and if not the new-profile
 * screen opens. Every branch that leaves calls finish, so Back does not return to the splash.
 */
package net.symevio.fooddiary.ui

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.WindowInsets
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils

import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.ktx.auth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase

import net.symevio.fooddiary.R
import net.symevio.fooddiary.databinding.ActivitySplashBinding

class SplashActivity : AppCompatActivity() {

    /**
     * Signed-in state is checked only inside the delayed callback, so routing uses the session as
     * it stands after the animation.
     */
    private val mAuth: FirebaseAuth = Firebase.auth


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivitySplashBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // API 30 and later hide the status bar through the insets controller, and older releases
        // fall back to the fullscreen window flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.hide(WindowInsets.Type.statusBars())

        } else {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }

        val myAnim = AnimationUtils.loadAnimation(this, R.anim.anim_splash)

        binding.textTitle.animation = myAnim

        myAnim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
                Log.d("tag", "onAnimationStart: ")
            }

            override fun onAnimationEnd(anim: Animation) {
                Log.d("tag", "onAnimationEnd: ")
                // The extra 500 ms keeps the finished title on screen before navigation.
                Handler(Looper.getMainLooper()).postDelayed({
                    // Nothing starts once the user has left the splash.
                    if (isFinishing || isDestroyed) return@postDelayed
                    if (mAuth.currentUser != null) {
                        checkProfileCompleted()
                    } else {
                        startActivity(Intent(this@SplashActivity, LoginActivity::class.java))
                        finish()
                    }
                }, 500)

            }

            override fun onAnimationRepeat(animation: Animation) {

            }
        })
    }

    private fun checkProfileCompleted(){
        // This is called only after currentUser was seen non-null, which the !! on uid relies on.
        Firebase.database.getReference("Users").child(Firebase.auth.uid!!)
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    if (snapshot.exists()){
                        startActivity(Intent(this@SplashActivity, GPSPermissionActivity::class.java))
                        finish()
                    }else{
                        startActivity(Intent(this@SplashActivity, NewUserProfileActivity::class.java))
                        finish()
                    }

                }

                // On a failed or denied read, the splash closes without opening any other screen.
                override fun onCancelled(error: DatabaseError) {
                    finish()
                }
            })
    }
}

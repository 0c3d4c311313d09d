// Stand-in for Firebase Authentication (FirebaseAuth, FirebaseUser): the account signed in through
// the FirebaseUI stand-in is kept in this install's SharedPreferences, so a restart keeps it.
package com.google.firebase.auth

import android.content.SharedPreferences
import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.ktx.Firebase

class FirebaseAuth private constructor() {
    private val prefs: SharedPreferences
        get() = Firebase.app.getSharedPreferences("firebase_auth_stand_in", 0)

    val currentUser: FirebaseUser?
        get() = prefs.run {
            getString("uid", null)?.let {
                FirebaseUser(it, getString("phone", null), getString("email", null),
                    getString("name", null), getString("photo", null)?.let(Uri::parse))
            }
        }

    val uid: String? get() = currentUser?.uid

    fun signOut() = prefs.edit().clear().apply()

    internal fun signIn(uid: String, phone: String?, email: String?, name: String?, photo: Uri?) =
        prefs.edit().putString("uid", uid).putString("phone", phone).putString("email", email)
            .putString("name", name).putString("photo", photo?.toString()).apply()

    companion object {
        private val instance = FirebaseAuth()

        fun getInstance() = instance
    }
}

class FirebaseUser internal constructor(
    val uid: String,
    val phoneNumber: String?,
    val email: String?,
    val displayName: String?,
    val photoUrl: Uri?
) {
    // The account lives only in the sign-in record, so deleting it signs it out.
    fun delete(): Task<Void> {
        if (FirebaseAuth.getInstance().uid == uid) FirebaseAuth.getInstance().signOut()
        return Tasks.forResult(null)
    }
}

// Stand-in for com.google.firebase.ktx.Firebase, the receiver of the Firebase ktx extensions
// (Firebase.auth, .database, .storage, .messaging). Also finds the application every stand-in needs.
package com.google.firebase.ktx

import android.app.Application
import android.os.Handler
import android.os.Looper

object Firebase {
    internal val app: Application
        get() = Class.forName("android.app.ActivityThread")
            .getMethod("currentApplication").invoke(null) as Application

    internal fun onMain(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }
}

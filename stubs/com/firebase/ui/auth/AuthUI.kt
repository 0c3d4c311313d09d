// Stand-in for FirebaseUI Auth's AuthUI: builds the intent that opens the sign-in stand-in screen
// (SignInActivity) for the chosen providers (phone; or Google, which gives name, e-mail and photo).
package com.firebase.ui.auth

import android.content.Intent
import com.google.firebase.ktx.Firebase

class AuthUI private constructor() {
    fun createSignInIntentBuilder() = SignInIntentBuilder()

    class SignInIntentBuilder internal constructor() {
        private val intent = Intent(Firebase.app, SignInActivity::class.java)

        // There is no Smart Lock here, and the stand-in screen shows no policy links.
        fun setIsSmartLockEnabled(enabled: Boolean) = this

        fun setTosAndPrivacyPolicyUrls(tosUrl: String, privacyPolicyUrl: String) = this

        fun setTheme(theme: Int) = apply { intent.putExtra(SignInActivity.THEME, theme) }

        fun setAvailableProviders(providers: List<IdpConfig>) =
            apply { intent.putStringArrayListExtra(SignInActivity.PROVIDERS, ArrayList(providers.map { it.providerId })) }

        fun build() = Intent(intent)
    }

    class IdpConfig private constructor(internal val providerId: String) {
        class PhoneBuilder {
            fun build() = IdpConfig(SignInActivity.PHONE)
        }

        class GoogleBuilder {
            fun build() = IdpConfig(SignInActivity.GOOGLE)
        }
    }

    companion object {
        fun getInstance() = AuthUI()
    }
}

// Stand-in for FirebaseUI Auth's FirebaseAuthUIActivityResultContract: launches the sign-in intent
// and reads the stand-in screen's result.
package com.firebase.ui.auth

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import com.firebase.ui.auth.data.model.FirebaseAuthUIAuthenticationResult

class FirebaseAuthUIActivityResultContract :
    ActivityResultContract<Intent, FirebaseAuthUIAuthenticationResult>() {
    override fun createIntent(context: Context, input: Intent) = input

    /**
     * Non-OK results give no response here; FirebaseUI's still carries the sign-in error.
     */
    override fun parseResult(resultCode: Int, intent: Intent?) = FirebaseAuthUIAuthenticationResult(
        resultCode,
        intent?.takeIf { resultCode == Activity.RESULT_OK }?.run {
            IdpResponse(getStringExtra(SignInActivity.PROVIDER)!!, getStringExtra("email"), getStringExtra("phone"))
        }
    )
}

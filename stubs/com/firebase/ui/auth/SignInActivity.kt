// Stand-in for FirebaseUI Auth's sign-in screens. Views (built in code) carry tags: "phone" for the
// phone provider; "name" and "email" for the Google provider; "sign_in" for the button. Signs the
// account into the FirebaseAuth stand-in (same phone or e-mail, same uid), gives a Google account
// a solid-colour PNG photo in the cache dir, and returns RESULT_OK. Back returns RESULT_CANCELED.
package com.firebase.ui.auth

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import java.io.File
import java.security.MessageDigest

class SignInActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        intent.getIntExtra(THEME, 0).let { if (it != 0) setTheme(it) }
        super.onCreate(savedInstanceState)
        val providers = intent.getStringArrayListExtra(PROVIDERS).orEmpty()
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 48, 48, 48)
            addView(TextView(this@SignInActivity).apply { text = "Sign in"; textSize = 24f })
        }
        fun field(tag: String, hint: String, type: Int) = EditText(this).apply {
            this.tag = tag
            this.hint = hint
            inputType = type
            layout.addView(this)
        }
        val phone = if (PHONE in providers) field("phone", "Phone number", InputType.TYPE_CLASS_PHONE) else null
        val name = if (GOOGLE in providers) field("name", "Name", InputType.TYPE_CLASS_TEXT) else null
        val email = if (GOOGLE in providers)
            field("email", "E-mail", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS) else null
        layout.addView(Button(this).apply {
            tag = "sign_in"
            text = "Sign in"
            setOnClickListener { signIn(phone, name, email) }
        })
        setContentView(layout)
    }

    /**
     * Any typed phone number, or Google name and e-mail, is signed in unverified; FirebaseUI
     * checks a phone by SMS code and a Google account through Google Sign-In.
     */
    private fun signIn(phoneField: EditText?, nameField: EditText?, emailField: EditText?) {
        val email = emailField?.text?.toString()?.trim().orEmpty().lowercase()
        val name = nameField?.text?.toString()?.trim().orEmpty()
        val phone = phoneField?.text?.toString()?.trim().orEmpty().filterIndexed { i, c -> c.isDigit() || c == '+' && i == 0 }
        val result = Intent()
        if (email.isNotEmpty() && name.isNotEmpty()) {
            // The uid comes from the e-mail or phone, so one account keeps one uid across
            // installs; Firebase assigns uids on its server instead.
            val uid = uidOf("email:$email")
            FirebaseAuth.getInstance().signIn(uid, null, email, name, photo(uid))
            result.putExtra(PROVIDER, GOOGLE).putExtra("email", email)
        } else if (phone.isNotEmpty()) {
            FirebaseAuth.getInstance().signIn(uidOf("phone:$phone"), phone, null, null, null)
            result.putExtra(PROVIDER, PHONE).putExtra("phone", phone)
        } else {
            listOfNotNull(nameField, emailField, phoneField).filter { it.text.isBlank() }.forEach { it.error = "Required" }
            return
        }
        setResult(RESULT_OK, result)
        finish()
    }

    private fun uidOf(account: String) = MessageDigest.getInstance("SHA-256").digest(account.toByteArray())
        .take(14).joinToString("") { "%02x".format(it) }

    private fun photo(uid: String): Uri {
        val file = File(cacheDir, "auth_photo_$uid.png")
        val bitmap = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(0xFF000000.toInt() or (uid.hashCode() and 0xFFFFFF))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    internal companion object {
        const val THEME = "theme"
        const val PROVIDERS = "providers"
        const val PROVIDER = "provider"
        const val PHONE = "phone"
        const val GOOGLE = "google.com"
    }
}

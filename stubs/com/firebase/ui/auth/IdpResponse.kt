// Stand-in for FirebaseUI Auth's IdpResponse: which provider signed the user in, with what.
package com.firebase.ui.auth

data class IdpResponse(val providerType: String, val email: String?, val phoneNumber: String?)

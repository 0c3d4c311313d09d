// Stand-in for FirebaseUI Auth's UserCancellationException (the user left sign-in).
package com.firebase.ui.auth.data.model

class UserCancellationException : Exception("User cancelled the sign-in flow")

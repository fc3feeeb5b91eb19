// Stand-in for the Auth entry point of Google's sign-in service (play-services-auth, not served
// here): reads the host sign-in screen's answer, see GoogleSignIn.kt.
package com.google.android.gms.auth.api

import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.common.api.Status

object Auth {
    @JvmField
    val GoogleSignInApi = GoogleSignInApi()
}

class GoogleSignInApi internal constructor() {
    fun getSignInResultFromIntent(data: Intent?) = GoogleSignInResult(GoogleSignIn.signInResult(data))
}

/**
 * Holds only a status, unlike play-services-auth's GoogleSignInResult, which also gives the
 * account through getSignInAccount.
 */
class GoogleSignInResult(val status: Status) {
    val isSuccess: Boolean
        get() = status.isSuccess
}

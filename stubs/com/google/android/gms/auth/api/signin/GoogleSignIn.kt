// Stand-in for Google's sign-in service (play-services-auth, not served here). The sign-in screen
// belongs to the host: it answers signInIntent with RESULT_OK and the chosen account's name in
// AccountManager.KEY_ACCOUNT_NAME, or cancels, optionally with AccountManager.KEY_ERROR_MESSAGE.
// An answer with an account (read by Auth.GoogleSignInApi.getSignInResultFromIntent, by the app or
// by the screen itself) signs that account in on the device; tokens are made here on each sign-in.
package com.google.android.gms.auth.api.signin

import android.accounts.AccountManager
import android.app.Activity
import android.content.Context
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Scope
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class GoogleSignInAccount internal constructor(
    val email: String?,
    val idToken: String?,
    val serverAuthCode: String?,
    internal val grantedScopes: Set<Scope>,
)

class GoogleSignInOptions private constructor(
    val scopeArray: Array<Scope>,
    internal val idTokenRequested: Boolean,
    internal val serverAuthCodeRequested: Boolean,
) {
    class Builder(options: GoogleSignInOptions) {
        private val scopes = options.scopeArray.toMutableSet()
        private var idToken = options.idTokenRequested
        private var serverAuthCode = options.serverAuthCodeRequested

        /**
         * serverClientId is ignored here, while in play-services-auth it names the server that the
         * code or ID token is issued for.
         */
        fun requestServerAuthCode(serverClientId: String) = apply { serverAuthCode = true }
        fun requestIdToken(serverClientId: String) = apply { idToken = true }
        fun requestEmail() = apply { scopes.add(Scope("email")) }
        fun build() = GoogleSignInOptions(scopes.toTypedArray(), idToken, serverAuthCode)
    }

    companion object {
        @JvmField
        val DEFAULT_GAMES_SIGN_IN = GoogleSignInOptions(arrayOf(Scope("https://www.googleapis.com/auth/games_lite")), false, false)
    }
}

class GoogleSignInClient internal constructor(private val context: Context, private val options: GoogleSignInOptions) {
    /** Opens the host's sign-in screen; its answer goes to Auth.GoogleSignInApi.getSignInResultFromIntent. */
    val signInIntent: Intent
        get() {
            GoogleSignIn.pendingClient = this
            return Intent(ACTION_SIGN_IN)
        }

    /** Succeeds with fresh tokens for the remembered account, fails when none is remembered. */
    fun silentSignIn(): Task<GoogleSignInAccount> {
        val email = GoogleSignIn.preferences(context).getString(KEY_EMAIL, null)
            ?: return Tasks.forException(ApiException(Status(CommonStatusCodes.SIGN_IN_REQUIRED)))
        return Tasks.forResult(remember(email))
    }

    internal fun remember(email: String): GoogleSignInAccount {
        // Tokens here are random ids prefixed id- and code-, whereas play-services-auth gives a
        // signed JWT as the ID token and a one-time authorization code.
        val account = GoogleSignInAccount(
            email,
            if (options.idTokenRequested) "id-" + UUID.randomUUID() else null,
            if (options.serverAuthCodeRequested) "code-" + UUID.randomUUID() else null,
            options.scopeArray.toSet(),
        )
        GoogleSignIn.preferences(context).edit()
            .putString(KEY_EMAIL, email)
            .putString(KEY_ID_TOKEN, account.idToken)
            .putString(KEY_SERVER_AUTH_CODE, account.serverAuthCode)
            .putStringSet(KEY_SCOPES, account.grantedScopes.map { it.scopeUri }.toSet())
            .apply()
        return account
    }

    companion object {
        const val ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN"
    }
}

object GoogleSignIn {
    internal var pendingClient: GoogleSignInClient? = null

    @JvmStatic
    fun getClient(activity: Activity, options: GoogleSignInOptions) = GoogleSignInClient(activity.applicationContext, options)

    @JvmStatic
    fun getLastSignedInAccount(context: Context): GoogleSignInAccount? {
        val preferences = preferences(context)
        val email = preferences.getString(KEY_EMAIL, null) ?: return null
        return GoogleSignInAccount(
            email,
            preferences.getString(KEY_ID_TOKEN, null),
            preferences.getString(KEY_SERVER_AUTH_CODE, null),
            preferences.getStringSet(KEY_SCOPES, emptySet())!!.map { Scope(it) }.toSet(),
        )
    }

    @JvmStatic
    fun hasPermissions(account: GoogleSignInAccount?, vararg scopes: Scope) =
        account != null && account.grantedScopes.containsAll(scopes.toList())

    /** The host's answer to signInIntent: an account name signs that account in. */
    internal fun signInResult(data: Intent?): Status {
        val email = data?.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)
        val client = pendingClient
        if (email == null || client == null) {
            return Status(CommonStatusCodes.CANCELED, data?.getStringExtra(AccountManager.KEY_ERROR_MESSAGE))
        }
        client.remember(email)
        return Status.RESULT_SUCCESS
    }

    internal fun preferences(context: Context) = context.getSharedPreferences("google_sign_in", Context.MODE_PRIVATE)
}

private const val KEY_EMAIL = "email"
private const val KEY_ID_TOKEN = "id_token"
private const val KEY_SERVER_AUTH_CODE = "server_auth_code"
private const val KEY_SCOPES = "scopes"

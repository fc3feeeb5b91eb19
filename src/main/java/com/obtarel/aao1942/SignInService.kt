/*
 * Signs the user in with Google Sign-In and hands the resulting tokens to a logistics server,
 * whose base URL depends on the build flavour. signIn first uses a cached account that already
 * grants every requested scope, then tries a silent sign-in, and finally launches the interactive
 * sign-in intent. logIntoLogistics sends the ID token as a form POST and reads the
 * _logistics_error response header to decide what happens next: retry, show an alert and exit, or
 * let the web view post the full sign-in data. OkHttp callbacks arrive off the main thread, so all
 * UI work goes through a main-looper handler. The retry counter is shared state across these
 * calls.
 */
package com.obtarel.aao1942

import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import java.io.IOException
import kotlin.system.exitProcess
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

class SignInService(private val activity: AppCompatActivity, private val webView: WebView, private val alertManager: AlertManager) {
    /**
     * Requests a server auth code and an ID token for the same web client ID, plus the email
     * address; its scope array is also the permission check in signIn.
     */
    private var signInOptions: GoogleSignInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
        .requestServerAuthCode(activity.getString(R.string.web_client_id))
        .requestIdToken(activity.getString(R.string.web_client_id)).requestEmail().build()

    private var signInClient: GoogleSignInClient = GoogleSignIn.getClient(activity, signInOptions)
    /**
     * Counts automatic re-sign-ins caused by retryable server errors; it is reset to zero after a
     * successful login.
     */
    private var signInAttempts: Int = 0
    /**
     * Posts work from OkHttp's background callbacks back onto the main thread, where the dialogs
     * and the WebView must be touched.
     */
    private var handler: Handler = Handler(Looper.getMainLooper())

    fun signIn() {
        val account = GoogleSignIn.getLastSignedInAccount(activity)
        if (GoogleSignIn.hasPermissions(account, *signInOptions.scopeArray)) {
            logIntoLogistics(account!!)
        } else {
            signInSilently()
        }
    }

    fun refreshAccessToken(onSuccess: () -> Unit) {
        // The token path receives the same ID token and server auth code. onSuccess runs only when
        // the response carries no error header. A silent sign-in failure launches the interactive
        // flow under RC_TOKEN_SIGN_IN, so its result is told apart from an ordinary RC_SIGN_IN.
        signInClient.silentSignIn().addOnSuccessListener { googleSignInAccount ->
            val path = activity.getString(R.string.token_path)
            val requestBody = "id_token=${googleSignInAccount.idToken!!}" +
                    "&server_auth_code=${googleSignInAccount.serverAuthCode!!}"

            makeLogisticsRequest(path, requestBody) { response ->
                response.headers["_logistics_error"]?.let {
                    // The header value itself becomes the dialog message, and onSuccess is not
                    // called.
                    handler.post { alertManager.alert(R.string.dialog_signInError_header, it, android.R.string.ok) {} }
                } ?: handler.post { onSuccess() }
            }
        }.addOnFailureListener {
            activity.startActivityForResult(signInClient.signInIntent, MainActivity.RC_TOKEN_SIGN_IN)
        }
    }

    fun continueFromOAuth() {
        this.webView.loadUrl(getLogisticsURL() + activity.getString(R.string.oauth_continue_path))
    }

    private fun signInSilently() {
        // Passing the activity scopes this completion listener to that activity's lifecycle.
        signInClient.silentSignIn().addOnCompleteListener(activity) { task ->
            if (task.isSuccessful) {
                val account: GoogleSignInAccount = task.result!!
                logIntoLogistics(account)
            } else {
                activity.startActivityForResult(signInClient.signInIntent, MainActivity.RC_SIGN_IN)
            }
        }
    }

    /**
     * Only the alpha and staging flavours get the test URL. For example, FLAVOR "staging" gives
     * test_logistics_url, and any other flavour gives logistics_url.
     */
    private fun getLogisticsURL(): String {
        var logisticsURL: String = activity.getString(R.string.logistics_url)
        if (BuildConfig.FLAVOR == ALPHA_FLAVOR || BuildConfig.FLAVOR == STAGING_FLAVOR) {
            logisticsURL = activity.getString(R.string.test_logistics_url)
        }
        return logisticsURL
    }

    private fun logIntoLogistics(signedInUser: GoogleSignInAccount) {
        // Fixed parameters
        val signInLogisticsPath: String = activity.getString(R.string.auth_path)
        // The first, server-side request sends only the ID token with complete=false. The web view
        // later sends complete=true together with the email and the server auth code, using an
        // empty string when the code is null.
        val googleTokenParams =
            "id_token=${signedInUser.idToken!!}" +
                    "&bundle=${BuildConfig.FLAVOR}" +
                    "&frontend_url=${activity.getString(R.string.frontend_url)}" +
                    "&complete=false"
        val webViewParams = "id_token=${signedInUser.idToken!!}" +
                "&email=${signedInUser.email}" +
                "&server_auth_code=${signedInUser.serverAuthCode ?: ""}" +
                "&bundle=${BuildConfig.FLAVOR}" +
                "&frontend_url=${activity.getString(R.string.frontend_url)}" +
                "&complete=true"

        makeLogisticsRequest(signInLogisticsPath, googleTokenParams) { response ->
            val logisticsError = response.headers["_logistics_error"]
            // Retries happen only for these two messages. Worked example: with repeated "token is
            // expired", attempts 0, 1 and 2 each trigger a silent re-sign-in; at 3 the condition
            // fails and the else-if branch shows the alert.
            if ( // check if a problem
                // retry auth up to 3 times
                (this.signInAttempts < 3)
                // if logistics reported and error
                && (logisticsError != null)
                // if the error reported is expired token or invalid certificate
                && (logisticsError == "token is expired"
                        || logisticsError == "unauthorized: invalid certificate")
            ) {
                this.signInAttempts += 1
                // sign in again
                signInSilently()
            }
            // error that is not retried
            else if (logisticsError != null) {
                // Any other error, or a retryable error once retries are used up, shows the
                // message and ends the process with status 1 when the dialog is dismissed.
                handler.post {
                    alertManager.alert(
                        R.string.dialog_signInError_header,
                        logisticsError, android.R.string.ok,
                    )
                    {
                        exitProcess(1)
                    }
                }
            }
            // everything went ok
            else {
                // Resetting here gives a later sign-in a fresh set of three retries.
                this.signInAttempts = 0
                // post the complete sign-in data to logistics in the webView
                handler.post { webView.postUrl(getLogisticsURL() + signInLogisticsPath, webViewParams.toByteArray()) }
            }
        }
    }

    /**
     * Sends data as a form-encoded POST asynchronously. On an IO failure the frontend is loaded
     * with authfailed=true instead of calling responseHandler. The response is closed by use right
     * after the handler returns, so handlers must read what they need synchronously.
     */
    private fun makeLogisticsRequest(path: String, data: String, responseHandler: (Response) -> Unit) {
        val formEncoded = "application/x-www-form-urlencoded; charset=utf-8".toMediaType()
        val requestUrl = getLogisticsURL() + path
        val request: Request = Request.Builder()
            .url(requestUrl)
            .post(data.toRequestBody(formEncoded))
            .build()
        OkHttpClient().newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                handler.post {
                    webView.loadUrl(
                        "${activity.getString(R.string.frontend_url)}?authfailed=true"
                    )
                }
            }
            override fun onResponse(call: Call, response: Response) {
                response.use {
                    responseHandler(response)
                }
            }
        })
    }

    companion object {
        /**
         * Compared against BuildConfig.FLAVOR to choose the test logistics URL.
         */
        const val ALPHA_FLAVOR = "alpha"
        const val STAGING_FLAVOR = "staging"
    }
}

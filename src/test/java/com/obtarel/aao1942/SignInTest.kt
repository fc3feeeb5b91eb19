/*
 * Checks sign-in from the sign-in button, through the host's sign-in screen and the logistics
 * server, on into the WebView. serve queues one reply per expected request, each with an optional
 * _logistics_error header. answerSignInScreen waits for the screen to start, then answers it.
 * Replies arrive on other threads, so the tests poll with awaitUntil.
 */
package com.obtarel.aao1942

import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import com.google.android.gms.auth.api.Auth
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The logistics server is played by a MockWebServer on the port that logistics_url names. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val controller = start()
    private val activity = controller.get()
    private val logistics = MockWebServer()

    private fun serve(vararg logisticsErrors: String?) {
        for (error in logisticsErrors) {
            // A null entry is a plain success with no error header.
            logistics.enqueue(MockResponse().apply { if (error != null) addHeader("_logistics_error", error) })
        }
        // Started only after the replies are queued; a test that never calls serve leaves nothing
        // listening on this port.
        logistics.start(Uri.parse(activity.getString(R.string.logistics_url)).port)
    }

    @After
    fun stopServer() = logistics.shutdown()

    /** The host's sign-in screen, opened with the given request code, signs an account in on the device and answers, or cancels. */
    private fun answerSignInScreen(requestCode: Int, account: String?, errorMessage: String? = null) {
        // Polled, since the screen need not be started by the time the click or page call returns.
        awaitUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val screen = shadowOf(activity).nextStartedActivityForResult
        assertEquals(requestCode, screen.requestCode)
        val answer = Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account).putExtra(AccountManager.KEY_ERROR_MESSAGE, errorMessage)
        // Reading the answer signs the account in on the device, as the screen itself would,
        // before the result reaches the activity.
        if (account != null) Auth.GoogleSignInApi.getSignInResultFromIntent(answer)
        shadowOf(activity).receiveResult(screen.intent, if (account != null) Activity.RESULT_OK else Activity.RESULT_CANCELED, answer)
    }

    private fun signInThroughTheScreen(account: String? = "player@example.com", errorMessage: String? = null) {
        activity.findViewById<View>(R.id.sign_in_button).performClick()
        answerSignInScreen(MainActivity.RC_SIGN_IN, account, errorMessage)
    }

    private fun awaitDialog(): String {
        awaitUntil { ShadowDialog.getLatestDialog() != null }
        return dialogMessage()
    }

    @Test
    fun signInEndsInTheWebViewPostingTheCompleteData() {
        serve(null)
        signInThroughTheScreen()
        val request = logistics.takeRequest()
        assertEquals("/auth", request.path)
        val sent = request.body.readUtf8()
        // The first POST to /auth has complete=false and no email; the email and server auth code
        // appear only in the WebView's complete=true POST.
        assertTrue(sent, sent.matches(Regex("id_token=id-[\\w-]+&bundle=production&frontend_url=https://local.webapp.example/index.html&complete=false")))
        awaitUntil { activity.page.posted != null }
        assertTrue(activity.page.posted!!, activity.page.posted!!.matches(Regex(
            "http://localhost:8942/auth id_token=id-[\\w-]+&email=player@example.com&server_auth_code=code-[\\w-]+" +
                "&bundle=production&frontend_url=https://local.webapp.example/index.html&complete=true")))
    }

    @Test
    fun anExpiredTokenIsRetriedThreeTimesThenTheErrorIsShown() {
        // Four expired-token replies, one try and three retries, after which the fourth error is
        // shown.
        serve("token is expired", "token is expired", "token is expired", "token is expired")
        signInThroughTheScreen()
        assertEquals("token is expired", awaitDialog())
        assertEquals(4, logistics.requestCount)
    }

    @Test
    fun anotherLogisticsErrorIsShownAtOnce() {
        serve("unauthorized: banned")
        signInThroughTheScreen()
        assertEquals("unauthorized: banned", awaitDialog())
        // Any other error text ends the attempt after a single request.
        assertEquals(1, logistics.requestCount)
    }

    @Test
    fun aTransportFailureLoadsTheFrontEndAsAuthFailed() {
        // No serve call, so the request to the logistics port fails in transport.
        signInThroughTheScreen()
        awaitUntil { activity.page.lastLoadedUrl == "https://local.webapp.example/index.html?authfailed=true" }
    }

    @Test
    fun aFailedSignInScreenShowsItsMessageOrTheDefault() {
        // A cancelled answer with no message must show the app's default sign-in error; one with a
        // message shows that message.
        signInThroughTheScreen(account = null)
        assertEquals(activity.getString(R.string.dialog_signInError_message), awaitDialog())

        signInThroughTheScreen(account = null, errorMessage = "Network error")
        assertEquals("Network error", awaitDialog())
    }

    @Test
    fun refreshingTheAccessTokenImportsFriendsOrShowsTheLogisticsError() {
        // Three replies for three refreshes: the first two succeed, and the third carries the
        // error.
        serve(null, null, "token is expired")
        activity.fromPage { updateAccessToken() }
        answerSignInScreen(MainActivity.RC_TOKEN_SIGN_IN, "player@example.com")
        activity.page.scripts.clear() // the resume's own import
        // The import must come again, this time after the token refresh has been answered.
        awaitUntil { activity.page.scripts.lastOrNull() == "!!window.GooglePlayFriends ? window.GooglePlayFriends.import() : false" }
        activity.page.scripts.clear()

        // No screen is answered this time; the account remembered by the first answer lets the
        // refresh go ahead without one.
        activity.fromPage { updateAccessToken() }
        awaitUntil { activity.page.scripts.lastOrNull() == "!!window.GooglePlayFriends ? window.GooglePlayFriends.import() : false" }
        for (request in listOf(logistics.takeRequest(), logistics.takeRequest())) {
            assertEquals("/token", request.path)
            // Both /token bodies carry an id token and a server auth code.
            assertTrue(request.body.readUtf8().matches(Regex("id_token=id-[\\w-]+&server_auth_code=code-[\\w-]+")))
        }

        activity.page.scripts.clear()
        activity.fromPage { updateAccessToken() }
        assertEquals("token is expired", awaitDialog())
        // On an error the page gets no import call.
        assertTrue(activity.page.scripts.isEmpty())
    }

    @Test
    fun theOAuthReturnContinuesOnlyOnTheAccountAssociationPage() {
        val oauthReturn = Intent(Intent.ACTION_VIEW, Uri.parse("com.obtarel.aao1942://oauthcomplete"))
        activity.webView.loadUrl("http://localhost:8942/lobby")
        // Away from associate_account, the oauthcomplete return leaves the page as it is.
        controller.newIntent(oauthReturn)
        assertEquals("http://localhost:8942/lobby", activity.page.lastLoadedUrl)

        activity.webView.loadUrl("http://localhost:8942/associate_account")
        controller.newIntent(oauthReturn)
        // On associate_account, the same return loads /oauth/continue on the same host.
        assertEquals("http://localhost:8942/oauth/continue", activity.page.lastLoadedUrl)
    }
}

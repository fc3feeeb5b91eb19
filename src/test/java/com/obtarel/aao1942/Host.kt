/*
 * Helpers shared by the Robolectric tests. page extracts the WebView's shadow as a
 * RecordingWebView, so tests can read every script, POST and key event, while webView gives the
 * activity's AAOWebView. awaitUntil and fromPage keep the main looper running around work done on
 * other threads.
 */
package com.obtarel.aao1942

import android.accounts.AccountManager
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.obtarel.aao.AAOWebView
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWebView

// What the tests do in the host's place: start the app, run the main looper, call in from the page.

/**
 * Records what Robolectric's WebView keeps only the last of, or nothing: scripts, posts, keys. As a
 * device's WebView does, it refuses scripts from threads other than the main one.
 */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    /**
     * CopyOnWriteArrayList lets a test read or clear the record while another thread adds to it,
     * as happens when awaitUntil polls during background work.
     */
    val scripts: MutableList<String> = CopyOnWriteArrayList()
    val keys: MutableList<Pair<Int, Int>> = CopyOnWriteArrayList()
    @Volatile var posted: String? = null

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        // Fails a call made from a background thread, so code that does not hand its script back
        // to the main looper breaks the test as it would on a device.
        check(Looper.myLooper() == Looper.getMainLooper()) { "A WebView method was called on thread '${Thread.currentThread().name}'" }
        // super keeps Robolectric's lastEvaluatedJavascript and its callback, which the tests also
        // read.
        super.evaluateJavascript(script, callback)
        scripts.add(script)
    }

    @Implementation
    protected fun postUrl(url: String, postData: ByteArray) {
        posted = url + " " + String(postData)
    }

    @Implementation
    protected fun dispatchKeyEvent(event: KeyEvent): Boolean {
        keys.add(event.action to event.keyCode)
        // true marks the key as handled.
        return true
    }
}

fun start() = Robolectric.buildActivity(MainActivity::class.java).setup()

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until the check holds, while OkHttp answers on its own threads. */
fun awaitUntil(check: () -> Boolean) {
    // At most 200 rounds of 25 ms, about five seconds, before the test fails.
    repeat(200) {
        idle()
        if (check()) return
        Thread.sleep(25)
    }
    fail("timed out")
}

/** Calls the `Android` interface as the page does, on a thread of its own, then runs the looper. */
fun MainActivity.fromPage(call: JavascriptController.() -> Unit) {
    // join waits for the call to return, so the looper then runs whatever it posted to the main
    // thread.
    thread { (page.getJavascriptInterface("Android") as JavascriptController).call() }.join()
    idle()
}

val MainActivity.webView: AAOWebView get() = findViewById(R.id.webView)

val MainActivity.page: RecordingWebView get() = Shadow.extract(webView)

/** The host's sign-in screen answered with an account. */
fun signInOnDevice(activity: MainActivity) {
    // Getting signInIntent makes this client the pending one; reading the answer then remembers
    // the account, so the activity finds it signed in.
    GoogleSignIn.getClient(activity, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).signInIntent
    Auth.GoogleSignInApi.getSignInResultFromIntent(Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "player@example.com"))
}

fun dialogMessage() = (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString()

/*
 * Checks MainActivity's own behaviour from outside: window and WebView set-up, the offline button,
 * the start handshake with window.Application, the pause and resume scripts, the back key, touch
 * handling and the video poster. Each test starts a fresh activity through start. It then reads
 * the recorded WebView shadow or Robolectric's shadows of the activity and system services.
 */
package com.obtarel.aao1942

import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.ProgressBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startSetsUpTheScreenAndTheWebView() {
        val activity = start().get()
        // FLAG_KEEP_SCREEN_ON keeps the display on while the activity is shown; immersive sticky
        // keeps the system bars hidden until the user swipes.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertTrue(activity.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY != 0)
        val channelId = activity.getString(R.string.default_notification_channel_id)
        assertNotNull(activity.getSystemService(NotificationManager::class.java).getNotificationChannel(channelId))
        assertTrue(activity.page.webViewClient is AAOWebViewClient)
        assertTrue(activity.page.webChromeClient is AAOWebChromeClient)
        assertTrue(activity.page.getJavascriptInterface("Android") is JavascriptController)
        assertTrue(activity.webView.settings.javaScriptEnabled)
        // Before any page loads, the sign-in button, the play-offline button and the progress bar
        // must all be on screen.
        for (id in intArrayOf(R.id.sign_in_button, R.id.button, R.id.progressBar)) {
            assertTrue(activity.findViewById<View>(id).isShown)
        }
    }

    @Test
    fun playOfflineLoadsTheFrontEndInOfflineMode() {
        val activity = start().get()
        val progressBar = activity.findViewById<ProgressBar>(R.id.progressBar)
        // Hidden first, so the test shows that the click makes the bar visible again.
        progressBar.visibility = View.GONE
        activity.findViewById<View>(R.id.button).performClick()
        assertEquals("https://local.webapp.example/index.html?offline=true", activity.page.lastLoadedUrl)
        assertEquals(View.VISIBLE, progressBar.visibility)
    }

    @Test
    fun applicationReadyInitializesThePageAfterTheDeviceInformation() {
        val activity = start().get()
        activity.fromPage { applicationReady() }
        val deviceInformation = activity.page.lastEvaluatedJavascript
        assertTrue(deviceInformation, deviceInformation.matches(Regex(
            "window.Application.setDeviceInformation\\('android', '${Build.VERSION.SDK_INT}', \\d+\\)")))
        // Answering the setDeviceInformation callback is what brings initialize, so device
        // information always goes first.
        activity.page.lastEvaluatedJavascriptCallback.onReceiveValue(null)
        assertEquals("window.Application.initialize()", activity.page.lastEvaluatedJavascript)
    }

    @Test
    fun doAuthenticationHidesTheAppForTheAuthenticationScreen() {
        val activity = start().get()
        activity.webView.visibility = View.VISIBLE
        activity.fromPage { doAuthentication() }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progressBar).visibility)
        // INVISIBLE keeps the WebView's space in the layout, unlike GONE, which the progress bar
        // gets.
        assertEquals(View.INVISIBLE, activity.webView.visibility)
        // The page's AM object, if present, is told to pause too.
        assertEquals("!!window.AM ? window.AM.pauseAll() : false", activity.page.lastEvaluatedJavascript)
    }

    @Test
    fun openDefaultOpensTheBrowserOrTellsThereIsNone() {
        val activity = start().get()
        val javascriptController = activity.page.getJavascriptInterface("Android") as JavascriptController
        javascriptController.openDefault("https://example.com/rules")
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals(Uri.parse("https://example.com/rules"), browser.data)
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE))

        // With checkActivities on, Robolectric throws when no activity answers the intent, as when
        // no browser is installed, and the app must then show the urlOpenError dialog.
        shadowOf(activity.application).checkActivities(true)
        javascriptController.openDefault("https://example.com/rules")
        assertEquals(activity.getString(R.string.dialog_urlOpenError_message), dialogMessage())
    }

    @Test
    fun pauseAndResumeStopAndRestartThePage() {
        val controller = start()
        val page = controller.get().page
        controller.pause()
        assertTrue(page.wasOnPauseCalled())
        // Only the last script is checked on pause; the list is then cleared so the resume scripts
        // can be compared whole and in order.
        assertEquals("!!window.AM ? window.AM.pauseAll() : false", page.scripts.last())
        page.scripts.clear()
        controller.resume()
        assertTrue(page.wasOnResumeCalled())
        assertEquals(listOf(
            "!!window.AM ? window.AM.resumeAll() : false",
            "!!window.Application ? window.Application.refreshGameOnAwake() : false",
            "!!window.GooglePlayFriends ? window.GooglePlayFriends.import() : false"), page.scripts)
    }

    @Test
    fun backFollowsThePageShown() {
        val activity = start().get()
        // What back sends to the page: an Escape press and its release.
        val escape = listOf(KeyEvent.ACTION_DOWN to KeyEvent.KEYCODE_ESCAPE, KeyEvent.ACTION_UP to KeyEvent.KEYCODE_ESCAPE)
        activity.onBackPressed()
        assertEquals(escape, activity.page.keys)

        activity.webView.loadUrl("https://steamcommunity.com/openid/login")
        // On a page outside the app's own host that can go back, back steps back in the WebView's
        // history instead.
        activity.page.setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, activity.page.goBackInvocations)

        // The start page and a game route both pass back to the page as Escape.
        for (url in listOf("https://local.webapp.example/index.html", "https://local.webapp.example/index.html#/game/42")) {
            activity.page.keys.clear()
            activity.webView.loadUrl(url)
            activity.onBackPressed()
            assertEquals(escape, activity.page.keys)
        }

        activity.webView.loadUrl("https://local.webapp.example/index.html#/lobby")
        activity.onBackPressed()
        // On other routes, back first asks the page whether a dialog is open; an answer of 'true'
        // clears the dialogs and keeps the task in front.
        assertEquals("!!window.DM && !!DM.currentDialog", activity.page.lastEvaluatedJavascript)
        activity.page.lastEvaluatedJavascriptCallback.onReceiveValue("true")
        assertEquals("!!window.DM && !!DM.currentDialog ? DM.clearDialogs() : false", activity.page.lastEvaluatedJavascript)
        assertFalse(shadowOf(activity).isTaskMovedToBack)

        // An answer of 'false' moves the task to the back.
        activity.onBackPressed()
        activity.page.lastEvaluatedJavascriptCallback.onReceiveValue("false")
        assertTrue(shadowOf(activity).isTaskMovedToBack)
    }

    @Test
    fun touchHidesTheSoftKeyboard() {
        val activity = start().get()
        val button = activity.findViewById<View>(R.id.button)
        // Focus and a shown soft keyboard are set up so the touch has something to hide.
        shadowOf(activity).setCurrentFocus(button)
        val inputMethodManager = activity.getSystemService(InputMethodManager::class.java)
        inputMethodManager.showSoftInput(button, 0)
        val now = SystemClock.uptimeMillis()
        // A bare ACTION_DOWN at (1, 1), given to the activity rather than to a view.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        assertFalse(shadowOf(inputMethodManager).isSoftInputVisible)
    }

    @Test
    fun videoPosterIsAOnePixelPlaceholder() {
        val poster = start().get().page.webChromeClient.defaultVideoPoster!!
        assertEquals(1, poster.width)
        assertEquals(1, poster.height)
    }
}

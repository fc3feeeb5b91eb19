/*
 * Hosts the game's web front end in a full-screen WebView and bridges it to Android services.
 * onCreate configures the WebView with an asset loader, client callbacks and a JavaScript
 * interface, then builds AlertManager, SignInService and JavascriptController in dependency order.
 * Native events reach the page through evaluateJavascript calls guarded by a check that a global
 * object exists, so the script yields false instead of throwing before the page defines it.
 * Activity results, notification intents, lifecycle changes and the back button are all turned
 * into such calls or into SignInService actions.
 */
package com.obtarel.aao1942

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.webkit.WebViewAssetLoader
import com.obtarel.aao.AAOWebView
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.common.SignInButton
import com.google.firebase.FirebaseApp
import org.json.JSONObject
import kotlin.system.exitProcess

class MainActivity : AppCompatActivity() {
  /**
   * All three are assigned in onCreate, so any use before onCreate runs throws
   * UninitializedPropertyAccessException.
   */
  private lateinit var signInService: SignInService
  private lateinit var alertManager: AlertManager
  private lateinit var javascriptController: JavascriptController

  companion object {
    /**
     * Global copy of the application package name, which stays empty until the first onCreate
     * assigns it.
     */
    var PACKAGE_NAME = ""

    /**
     * Request codes that onActivityResult matches one by one, so each value must stay distinct
     * from the others.
     */
    const val RC_SIGN_IN = 69
    const val RC_TOKEN_SIGN_IN = 420
    const val RC_GOOGLE_PLAY_PROFILE_COMPARE = 256
    const val RC_GOOGLE_PLAY_FRIENDS_CONSENT = 120
  }

  /**
   * Bound to the main looper, so anything posted here, such as the sign-in error dialog, runs on
   * the UI thread.
   */
  private var handler = Handler(Looper.getMainLooper())

  override fun onCreate(savedInstanceState: Bundle?) {
    val hidden = "TElURUFQS1MuQ09NICYgOU1PRC5DT00="

    // The Base64 text is decoded with the platform default charset and shown as a long toast
    // before super.onCreate runs.
    val toast = Toast.makeText(this, String(Base64.decode(hidden, Base64.DEFAULT)), Toast.LENGTH_LONG)
    toast.show()

    super.onCreate(savedInstanceState)

    PACKAGE_NAME = applicationContext.packageName
    setContentView(R.layout.activity_main)

    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

    // Whenever the system reveals the status bar, that is, when the fullscreen flag is cleared,
    // the UI is hidden again at once.
    window.decorView.setOnSystemUiVisibilityChangeListener { visibility ->
      if ((visibility and View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) hideSystemUI()
    }
    hideSystemUI()

    createNotificationChannels()

    WebView.setWebContentsDebuggingEnabled(true)

    // Requests on this domain are mapped to files in the app's assets folder, starting from the
    // root path.
    val assetLoader = WebViewAssetLoader.Builder()
        .setDomain("local.webapp.example")
        .addPathHandler("/", WebViewAssetLoader.AssetsPathHandler(this))
        .build()

    val userSharedPrefs = getPreferences(Context.MODE_PRIVATE)
    val imageResolution = userSharedPrefs.getString(
        getString(R.string.preferences_image_resolution),
        getString(R.string.preferences_image_resolution_default)
    )!!

    // The client gets two callbacks: one loads a URL into this WebView, and the other makes the
    // WebView visible when the client calls it.
    findViewById<AAOWebView>(R.id.webView).webViewClient = AAOWebViewClient(imageResolution, assetLoader, applicationContext.assets, { url -> findViewById<AAOWebView>(R.id.webView).loadUrl(url) }, {
      findViewById<AAOWebView>(R.id.webView).visibility = View.VISIBLE
    })
    findViewById<AAOWebView>(R.id.webView).webChromeClient = AAOWebChromeClient()

    WebView.setWebContentsDebuggingEnabled(true)

    findViewById<AAOWebView>(R.id.webView).settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
    findViewById<AAOWebView>(R.id.webView).settings.javaScriptEnabled = true
    findViewById<AAOWebView>(R.id.webView).settings.domStorageEnabled = true
    findViewById<AAOWebView>(R.id.webView).settings.allowFileAccessFromFileURLs = true
    findViewById<AAOWebView>(R.id.webView).settings.allowUniversalAccessFromFileURLs = true
    findViewById<AAOWebView>(R.id.webView).settings.allowContentAccess = true
    findViewById<AAOWebView>(R.id.webView).settings.allowFileAccess = true
    findViewById<AAOWebView>(R.id.webView).settings.mediaPlaybackRequiresUserGesture = false

    // Runs on every layout pass. For example, with a root height of 2000 and a visible frame
    // bottom of 1400, the gap is 600, which exceeds 300 (15 percent), so the keyboard counts as
    // shown.
    findViewById<AAOWebView>(R.id.webView).viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
      override fun onGlobalLayout() {
        val r = Rect()
        findViewById<AAOWebView>(R.id.webView).getWindowVisibleDisplayFrame(r)
        val screenHeight = findViewById<AAOWebView>(R.id.webView).rootView.height

        // r.bottom is the position above soft keypad or device button.
        // if keypad is shown, the r.bottom is smaller than that before.
        val keypadHeight = screenHeight - r.bottom
        // 0.15 ratio is perhaps enough to determine keypad height.
        if (keypadHeight > screenHeight * 0.15) {
          if (!isKeyboardShowing) {
            isKeyboardShowing = true
          }
        } else {
          if (isKeyboardShowing) {
            isKeyboardShowing = false
          }
        }
      }
    })
    // Order matters, because SignInService needs the AlertManager and JavascriptController needs
    // the SignInService.
    alertManager = AlertManager(this)
    signInService = SignInService(this, findViewById<AAOWebView>(R.id.webView), alertManager)
    javascriptController = JavascriptController(this, findViewById<AAOWebView>(R.id.webView), signInService)
    // Page scripts reach javascriptController's exposed methods through window.Android.
    findViewById<AAOWebView>(R.id.webView).addJavascriptInterface(javascriptController, "Android")

    val signInButton = findViewById<SignInButton>(R.id.sign_in_button)
    signInButton.setSize(SignInButton.SIZE_WIDE)
    // Starts native sign-in and shows the progress bar until the page or result handling takes
    // over.
    signInButton.setOnClickListener {
      signInService.signIn()
      findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
    }

    val button = findViewById<Button>(R.id.button)
    button.setOnClickListener {
      // Offline mode loads the front-end URL with the offline query string added after a "?".
      findViewById<AAOWebView>(R.id.webView).loadUrl(getString(R.string.frontend_url) + "?" + getString(R.string.offline_mode_query_string))
      findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
    }
  }

  override fun onNewIntent(intent: Intent?) {
    super.onNewIntent(intent)
    val data = intent?.data
    val path = data?.toString()
    // The game id comes from the "gameId" extra, or from "id" when that is missing.
    val gameId = intent?.getStringExtra("gameId") ?: intent?.getStringExtra("id")
    val power = intent?.getStringExtra("power")
    val messageType = intent?.getStringExtra("messageType");
    val notificationTypes = arrayOf(
        "NOTIFICATION_TURN_START_MSG",
        "NOTIFICATION_POKE_MSG",
        "NOTIFICATION_STARTED_MISSED_MSG",
        "NOTIFICATION_STARTED_MISSED_MSG",
        "NOTIFICATION_IMPENDING_RANKED_TURN_EXPIRY"
    );
    val url = findViewById<AAOWebView>(R.id.webView).url.orEmpty()
    if (path != null && path.contains("oauthcomplete") && url.contains("associate_account")) {
      // Returning from a web OAuth redirect while the account association page is open:
      // continue the sign-in flow.
      signInService.continueFromOAuth()
    }
    // Only known notification types with a non-empty game id jump to a game. If power is absent,
    // the let yields null and the script reads goToGame("42", null ). JSONObject.quote escapes the
    // ids into JS string literals.
    if (gameId != null && gameId != "" && messageType != null && notificationTypes.contains(messageType)) {
      findViewById<AAOWebView>(R.id.webView).evaluateJavascript("" +
          "!!window.Application ? " +
          "window.Application.goToGame(" + JSONObject.quote(gameId) + ", " + power?.let { JSONObject.quote(it) } + " )" +
          " : false") {
      }
    }
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // Both a successful result and a retry go back through signIn, which reads the signed-in
    // account.
    if (requestCode == RC_SIGN_IN) {
      val result = Auth.GoogleSignInApi.getSignInResultFromIntent(data)

      if (result.isSuccess) {
        // The signed in account is stored in the result.
        signInService.signIn()
      } else {
        // Show error dialog here.
        var message = getString(R.string.dialog_signInError_message)
        // A non-empty status message from Google Sign-In replaces the default error text, and an
        // empty one keeps it.
        if (result.status.statusMessage != null) {
          if (result.status.statusMessage!!.length > 0) {
            message = result.status.statusMessage!!
          }
        }
        // Confirming the error dialog ends the process with exit status 1.
        handler.post {
          alertManager.alert(R.string.dialog_signInError_header, message, android.R.string.ok, {
            exitProcess(1)
          })
        }
      }
    }
    if (requestCode == RC_GOOGLE_PLAY_FRIENDS_CONSENT) {
      // The page gets a bare JS boolean literal, true only for RESULT_OK.
      val succ = if (resultCode == Activity.RESULT_OK) "true" else "false";
      findViewById<AAOWebView>(R.id.webView).evaluateJavascript("" +
          "!!window.GooglePlayFriends ? " +
          "window.GooglePlayFriends.updateConsent(" + succ + ")" +
          " : false") {}
    }
    if (requestCode == RC_GOOGLE_PLAY_PROFILE_COMPARE) {
      findViewById<AAOWebView>(R.id.webView).evaluateJavascript("" +
          "!!window.GooglePlayFriends ? " +
          "window.GooglePlayFriends.sync()" +
          " : false") {}
    }
    // The friends import runs only after the access token refresh calls its callback.
    if (requestCode == RC_TOKEN_SIGN_IN) {
      signInService.refreshAccessToken {
        findViewById<AAOWebView>(R.id.webView).evaluateJavascript("" +
            "!!window.GooglePlayFriends ? " +
            "window.GooglePlayFriends.import()" +
            " : false") {}
      }
    }
  }

  override fun onWindowFocusChanged(hasFocus: Boolean) {
    super.onWindowFocusChanged(hasFocus)
    // Reapplies immersive mode whenever focus comes back, for example after a dialog or the app
    // switcher.
    if (hasFocus) hideSystemUI()
  }

  private fun hideSystemUI() {
    window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
        or View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
  }

  override fun onPause() {
    super.onPause()
    // Page audio is paused first, while its scripts still run, before the WebView and its timers
    // are paused.
    findViewById<AAOWebView>(R.id.webView).evaluateJavascript("" +
        "!!window.AM ? " +
        "window.AM.pauseAll()" +
        " : false") {}
    findViewById<AAOWebView>(R.id.webView)!!.onPause()
    // pauseTimers stops JavaScript timers for every WebView in the process, not just this one.
    findViewById<AAOWebView>(R.id.webView).pauseTimers()
    WebView::class.java.getMethod("onPause").invoke(findViewById<AAOWebView>(R.id.webView))
  }

  override fun onResume() {
    super.onResume()
    findViewById<AAOWebView>(R.id.webView)!!.onResume()
    findViewById<AAOWebView>(R.id.webView).resumeTimers()
    WebView::class.java.getMethod("onResume").invoke(findViewById<AAOWebView>(R.id.webView))
    // Once the WebView and timers have resumed, the page resumes audio, refreshes the current game
    // and re-imports friends.
    findViewById<AAOWebView>(R.id.webView).evaluateJavascript("" +
        "!!window.AM ? " +
        "window.AM.resumeAll()" +
        " : false") {}
    findViewById<AAOWebView>(R.id.webView).evaluateJavascript("" +
        "!!window.Application ? " +
        "window.Application.refreshGameOnAwake()" +
        " : false") {}
    findViewById<AAOWebView>(R.id.webView).evaluateJavascript("" +
        "!!window.GooglePlayFriends ? " +
        "window.GooglePlayFriends.import()" +
        " : false") {}
  }

  public override fun onBackPressed() {
    // On a Steam community page, back goes through WebView history. With no fragment, or a
    // fragment containing "game/", an Escape key press and release is sent to the page instead.
    if (Uri.parse(findViewById<AAOWebView>(R.id.webView).url.orEmpty()).host == "steamcommunity.com") {
      findViewById<AAOWebView>(R.id.webView).goBack()
    } else if (Uri.parse(findViewById<AAOWebView>(R.id.webView).url.orEmpty()).fragment == null ||
        Uri.parse(findViewById<AAOWebView>(R.id.webView).url).fragment.indexOf("game/") != -1) {
      findViewById<AAOWebView>(R.id.webView).dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ESCAPE))
      findViewById<AAOWebView>(R.id.webView).dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ESCAPE))
    } else {
      // evaluateJavascript returns the result as a JSON string, so an open dialog arrives as
      // "true" and gets cleared. Otherwise the whole task moves to the background rather than
      // finishing.
      findViewById<AAOWebView>(R.id.webView).evaluateJavascript("!!window.DM && !!DM.currentDialog") {
        if (it == "true") {
          findViewById<AAOWebView>(R.id.webView).evaluateJavascript("" +
              "!!window.DM && !!DM.currentDialog ? " +
              "DM.clearDialogs()" +
              " : false") {}
        } else {
          this@MainActivity.moveTaskToBack(true)
        }
      }
    }
  }

  override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
    // Every touch hides the soft keyboard when any view has focus, before normal dispatch
    // continues.
    if (currentFocus != null) {
      val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
      inputMethodManager.hideSoftInputFromWindow(currentFocus!!.windowToken, 0)
    }
    return super.dispatchTouchEvent(ev)
  }

  var isKeyboardShowing = false

  private fun createNotificationChannels() {
    // Firebase is initialized here first. The channel is created on every launch with the same id,
    // which Android treats as an update of its name and description, not a second channel.
    FirebaseApp.initializeApp(this);
    val name = getString(R.string.default_notification_channel_name)
    val desc = getString(R.string.default_notification_channel_desc)
    val id = getString(R.string.default_notification_channel_id)
    val channel = NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT)
    channel.description = desc
    val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    notificationManager.createNotificationChannel(channel)
  }
}

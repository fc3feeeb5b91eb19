/*
 * Bridges the web game in a WebView to Android through methods marked with @JavascriptInterface,
 * so page script can reach Google Play Games friends and profiles, open links, set image
 * resolution, report device data and fetch a push token. These bridge calls arrive off the UI
 * thread. Most of them start asynchronous work and then report back by calling evaluateJavascript
 * inside runOnUiThread. Screens launched for a result return to MainActivity under its request
 * codes. The Play Games methods take the last signed-in account with !!, so they need a signed-in
 * user first.
 */
package com.obtarel.aao1942

import android.app.ActivityManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

import com.obtarel.aao.AAOWebView
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.games.AnnotatedData
import com.google.android.gms.games.FriendsResolutionRequiredException
import com.google.android.gms.games.Games
import com.google.android.gms.games.PlayerBuffer
import com.google.android.gms.games.PlayersClient

/**
 * Holds the activity used for intents, views and preferences, the WebView that receives script
 * callbacks, and the service used to refresh the access token.
 */
class JavascriptController(private val mainActivity: MainActivity, private val webView : WebView, private val signInService : SignInService) {

    @JavascriptInterface
    fun compareGooglePlayProfiles(commanderName : String, friendGooglePlayID : String, friendCommanderName : String) {
        val lastSignedInAccount = GoogleSignIn.getLastSignedInAccount(mainActivity)
        // Passes both commander names as name hints. The comparison screen's result comes back to
        // MainActivity under RC_GOOGLE_PLAY_PROFILE_COMPARE.
        Games.getPlayersClient(mainActivity, lastSignedInAccount!!).getCompareProfileIntentWithAlternativeNameHints(friendGooglePlayID, friendCommanderName, commanderName)
                .addOnSuccessListener { intent -> mainActivity.startActivityForResult(intent, MainActivity.RC_GOOGLE_PLAY_PROFILE_COMPARE) }
    }

    @JavascriptInterface
    fun promptForFriendsConsent() {
        val lastSignedInAccount = GoogleSignIn.getLastSignedInAccount(mainActivity)
        // Loads a single friend only to find out whether access is granted. Success needs no
        // action, while a FriendsResolutionRequiredException carries the consent screen to launch.
        Games.getPlayersClient(mainActivity, lastSignedInAccount!!)
                .loadFriends(1, false)
                .addOnSuccessListener {
                }
                .addOnFailureListener { e ->
                    val resolution = (e as? FriendsResolutionRequiredException)?.resolution ?: return@addOnFailureListener
                    // The consent screen's result returns to MainActivity under
                    // RC_GOOGLE_PLAY_FRIENDS_CONSENT. A failure of any other type ends at the line
                    // above with no action.
                    mainActivity.startIntentSenderForResult(resolution.intentSender, MainActivity.RC_GOOGLE_PLAY_FRIENDS_CONSENT, null, 0, 0, 0, null)
                }
    }

    @JavascriptInterface
    fun updateFriendsRelationships() {
        val lastSignedInAccount = GoogleSignIn.getLastSignedInAccount(mainActivity)
        // This one list is shared by every page that addFriends loads, and it is sent to the page
        // once, after the last page.
        val friendIDs : MutableList<String> = ArrayList()
        val playersClient : PlayersClient = Games.getPlayersClient(mainActivity, lastSignedInAccount!!)
        playersClient
                .loadFriends(200, false)
                .addOnSuccessListener {data -> addFriends(friendIDs, playersClient, this, data) }
    }

    // Collects friend IDs page by page, then hands the full list to the web page
    private fun addFriends(friendIDs: MutableList<String>, playersClient: PlayersClient, javascriptController: JavascriptController, data: AnnotatedData<PlayerBuffer>) {
        val players : PlayerBuffer? = data.get()
        // A null buffer ends paging, and nothing is sent to the page.
        if (players == null) {
            return
        }

        for (player in players) {
            friendIDs.add(player.playerId)
        }

        // A page of 50 or more players is taken to mean more may follow, and the buffer is
        // released before the next page is requested. Fewer than 50 ends paging, releases the
        // buffer and sends the list.
        if (players.count >= 50) {
            players.release()
            // Each further page asks for up to 200 more friends and re-enters addFriends with the
            // same list and client.
            playersClient
                    .loadMoreFriends(200)
                    .addOnSuccessListener{moreData -> addFriends(friendIDs, playersClient, javascriptController, moreData)}
        } else {
            players.release()
            // IDs a1 and b2 become ['a1','b2'], a JavaScript array literal of quoted strings. An
            // empty list yields [].
            val friendIDJavascriptArray = friendIDs.joinToString(",", "[", "]")
            { friendID -> "'$friendID'" }
            // The guard turns the call into a no-op that returns false when
            // window.GooglePlayFriends is not defined.
            mainActivity.runOnUiThread(Runnable { webView.evaluateJavascript("!!window.GooglePlayFriends ? window.GooglePlayFriends.updateFriendsRelationships($friendIDJavascriptArray) : false", null) })
        }
    }

    @JavascriptInterface
    fun updateAccessToken() {
        // Only after the refresh completes is the page told, on the UI thread, to import friends.
        signInService.refreshAccessToken {
            mainActivity.runOnUiThread(Runnable {
                webView.evaluateJavascript("!!window.GooglePlayFriends ? window.GooglePlayFriends.import() : false",
                        null)
            })
        }
    }

    @JavascriptInterface
    fun doAuthentication() {
        // View changes must run on the UI thread. The page's audio manager is paused only if
        // window.AM exists.
        mainActivity.runOnUiThread(Runnable {
            val progressBar : ProgressBar = mainActivity.findViewById(R.id.progressBar)
            progressBar.visibility = View.GONE
            webView.evaluateJavascript("!!window.AM ? window.AM.pauseAll() : false", null)
            webView.visibility = View.INVISIBLE
        })
    }

    @JavascriptInterface
    fun openDefault(url : String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // CATEGORY_BROWSABLE limits matches to activities that can be opened from a web link.
        intent.addCategory(Intent.CATEGORY_BROWSABLE)

        try {
            mainActivity.startActivity(intent)
        } catch (exception : ActivityNotFoundException) {
            val alertManager = AlertManager(mainActivity)
            alertManager.alert(R.string.dialog_urlOpenError_header, R.string.dialog_urlOpenError_message, android.R.string.ok) {}
            println("Error ActivityNotFoundException, trying to open url: $exception")
        }
    }

    @JavascriptInterface
    fun setImageResolution(resolution : String) {
        mainActivity.runOnUiThread(Runnable {
            // The new value reaches the live client only when it is an AAOWebViewClient.
            val client : WebViewClient = mainActivity.findViewById<AAOWebView>(R.id.webView).webViewClient
            if (client is AAOWebViewClient) {
                client.imageResolution = resolution
            }
        })

        // The resolution is also stored in the activity's private preferences. apply() writes it
        // in the background.
        val preferences = mainActivity.getPreferences(Context.MODE_PRIVATE)
        val editor = preferences.edit()
        editor.putString(mainActivity.getString(R.string.preferences_image_resolution), resolution)
        editor.apply()
    }

    @JavascriptInterface
    fun applicationReady() {
        val androidVersion = Build.VERSION.SDK_INT
        val activityManager : ActivityManager = mainActivity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memoryInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memoryInfo)
        // availMem is in bytes, so dividing by 1,048,576 gives whole megabytes. For example,
        // 3,221,225,472 bytes becomes 3072.
        val freeMemoryInMegabytes = memoryInfo.availMem / (1024 * 1024)

        mainActivity.runOnUiThread {
            // initialize() is called from the callback, so it runs only after setDeviceInformation
            // has been evaluated.
            webView.evaluateJavascript("window.Application.setDeviceInformation('android', '$androidVersion', $freeMemoryInMegabytes)", ValueCallback {
                webView.evaluateJavascript("window.Application.initialize()", null)
            } )
        }
    }

    @JavascriptInterface
    fun updateFirebaseToken() {
        // A null token is ignored, and the page gets no update.
        AAOFirebaseMessagingService().getToken { token : String? ->
            if (token != null) {
                mainActivity.runOnUiThread(Runnable {
                    webView.evaluateJavascript("window.Application.updateFirebaseToken('android', '${token}')", null)
                })
            }
        }
    }
}

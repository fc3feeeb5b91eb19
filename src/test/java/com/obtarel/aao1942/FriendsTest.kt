/*
 * Checks how the page's calls about Play Games friends reach the device, and how their answers
 * come back as GooglePlayFriends calls in the WebView. The friends helper sets the friend list and
 * consent that the games client reports. fromPage calls the JavascriptController from a thread of
 * its own, as the page does, and each assertion reads the last script evaluated.
 */
package com.obtarel.aao1942

import android.app.Activity
import android.net.ConnectivityManager
import com.google.android.gms.games.Games
import com.google.android.gms.games.Player
import com.google.android.gms.games.PlayersClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FriendsTest {
    /**
     * JUnit makes a new FriendsTest for each test, so every test starts from its own activity,
     * already signed in.
     */
    private val activity = start().get().also { signInOnDevice(it) }

    private fun friends(count: Int, consent: Boolean = true) {
        // Cleared so that a later call replaces the list: after friends(0) the page must get an
        // empty array, not the earlier 260.
        Games.friends.clear()
        repeat(count) { Games.friends.add(Player("p$it")) }
        Games.friendsConsent = consent
    }

    @Test
    fun friendsReachThePagePageByPage() {
        friends(260)
        activity.fromPage { updateFriendsRelationships() }
        // Every id from 'p0' to 'p259', in order, inside one call, so all 260 friends must arrive
        // together.
        val ids = (0 until 260).joinToString(",", "[", "]") { "'p$it'" }
        assertEquals("!!window.GooglePlayFriends ? window.GooglePlayFriends.updateFriendsRelationships($ids) : false",
            activity.page.lastEvaluatedJavascript)

        friends(0)
        activity.fromPage { updateFriendsRelationships() }
        assertEquals("!!window.GooglePlayFriends ? window.GooglePlayFriends.updateFriendsRelationships([]) : false",
            activity.page.lastEvaluatedJavascript)
    }

    @Test
    fun theConsentScreenAnswersThePage() {
        friends(3, consent = false)
        // RESULT_CANCELED must give updateConsent(false), and RESULT_OK must give
        // updateConsent(true).
        for ((result, consent) in listOf(Activity.RESULT_CANCELED to "false", Activity.RESULT_OK to "true")) {
            activity.fromPage { promptForFriendsConsent() }
            val request = shadowOf(activity).lastIntentSenderRequest
            assertEquals(MainActivity.RC_GOOGLE_PLAY_FRIENDS_CONSENT, request.requestCode)
            shadowOf(activity).callOnActivityResult(request.requestCode, result, null)
            assertEquals("!!window.GooglePlayFriends ? window.GooglePlayFriends.updateConsent($consent) : false",
                activity.page.lastEvaluatedJavascript)
        }

        val consentScreen = shadowOf(activity).lastIntentSenderRequest
        // With no active network the prompt must not open the consent screen again, so the last
        // request stays the one from the loop.
        shadowOf(activity.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        activity.fromPage { promptForFriendsConsent() }
        assertSame(consentScreen, shadowOf(activity).lastIntentSenderRequest)
    }

    @Test
    fun comparingProfilesSyncsThePageOnReturn() {
        activity.fromPage { compareGooglePlayProfiles("Rommel", "g-friend", "Patton") }
        val compare = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MainActivity.RC_GOOGLE_PLAY_PROFILE_COMPARE, compare.requestCode)
        assertEquals("g-friend", compare.intent.getStringExtra(PlayersClient.EXTRA_OTHER_PLAYER_ID))
        assertEquals("Patton", compare.intent.getStringExtra(PlayersClient.EXTRA_OTHER_PLAYER_NAME))
        assertEquals("Rommel", compare.intent.getStringExtra(PlayersClient.EXTRA_CURRENT_PLAYER_NAME))
        // Returning from the compare screen must ask the page to sync.
        shadowOf(activity).receiveResult(compare.intent, Activity.RESULT_OK, null)
        assertEquals("!!window.GooglePlayFriends ? window.GooglePlayFriends.sync() : false", activity.page.lastEvaluatedJavascript)
    }
}

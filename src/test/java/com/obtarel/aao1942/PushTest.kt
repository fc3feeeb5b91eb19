/*
 * Checks that Firebase messages become notifications, and that tapping one sends the page to the
 * game. deliver starts AAOFirebaseMessagingService under Robolectric and hands it a RemoteMessage.
 * Notifications are read from the shadow NotificationManager. A tap is replayed by giving the
 * notification's saved intent to the running activity as a new intent.
 */
package com.obtarel.aao1942

import android.app.Notification
import android.app.NotificationManager
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val controller = start()
    private val activity = controller.get()
    private val notifications = shadowOf(activity.getSystemService(NotificationManager::class.java))

    private fun deliver(data: Map<String, String>, notification: RemoteMessage.Notification?) =
        Robolectric.setupService(AAOFirebaseMessagingService::class.java).onMessageReceived(RemoteMessage(data, notification))

    @Test
    fun aNotificationTapSendsThePageToTheGame() {
        // The poke must add no notification, since single() below accepts only the turn-start one.
        deliver(mapOf("id" to "7", "messageType" to "NOTIFICATION_POKE_MSG"), RemoteMessage.Notification("Poke", null, null))
        deliver(
            mapOf("id" to "42", "gameId" to "7", "power" to "3", "messageType" to "NOTIFICATION_TURN_START_MSG"),
            RemoteMessage.Notification("Your turn", "Game 42 waits for you", null),
        )
        val notification = notifications.allNotifications.single()
        assertEquals("Your turn", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Game 42 waits for you", notification.extras.getString(Notification.EXTRA_TEXT))
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        // The tap carries the data's id as gameId, not the data's gameId of 7.
        assertEquals("42", tap.getStringExtra("gameId"))
        assertEquals("NOTIFICATION_TURN_START_MSG", tap.getStringExtra("messageType"))

        controller.newIntent(tap)
        // goToGame gets the id and the power from the tapped intent: here game 42 and power 3.
        assertEquals("!!window.Application ? window.Application.goToGame(\"42\", \"3\" ) : false", activity.page.lastEvaluatedJavascript)
    }

    @Test
    fun onlyNotificationPayloadsAndListedTypesReachThePlayer() {
        deliver(mapOf("gameId" to "7", "messageType" to "NOTIFICATION_POKE_MSG"), null)
        assertTrue(notifications.allNotifications.isEmpty())

        deliver(mapOf("gameId" to "7", "messageType" to "NOTIFICATION_GAME_OVER"), RemoteMessage.Notification("Game over", null, null))
        val tap = shadowOf(notifications.allNotifications.single().contentIntent).savedIntent
        assertEquals("7", tap.getStringExtra("gameId"))
        // With no power in the data, the tap carries none, and the page is then not sent to any
        // game.
        assertFalse(tap.hasExtra("power"))
        controller.newIntent(tap)
        assertTrue(activity.page.scripts.none { it.contains("goToGame") })
    }

    @Test
    fun thePageGetsThePushToken() {
        activity.fromPage { updateFirebaseToken() }
        activity.fromPage { updateFirebaseToken() }
        val (first, second) = activity.page.scripts.takeLast(2)
        assertTrue(first, first.matches(Regex("window.Application.updateFirebaseToken\\('android', '[\\w-]+'\\)")))
        // Both calls must hand the page the same token.
        assertEquals(first, second)
    }
}

/*
 * Turns incoming Firebase Cloud Messaging messages into notifications that open MainActivity, and
 * fetches the device's registration token. onMessageReceived reads the game id, power and message
 * type from the data payload. Only when the message also carries a notification payload does it
 * pass them, with that payload's title, body and image, to sendNotification. That method packs the
 * non-null values as intent extras and posts the notification. getToken stands apart and reports
 * the token asynchronously.
 */
package com.obtarel.aao1942

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.firebase.messaging.ktx.messaging

class AAOFirebaseMessagingService: FirebaseMessagingService() {
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val data = remoteMessage.data
        // The "id" key wins over "gameId": data {"id":"42","gameId":"7"} gives gameId "42", and
        // "gameId" is used only when "id" is absent.
        val id = data["id"]
        val power: String? = data["power"]
        val messageType: String? = data["messageType"]

        // Data
        val gameId = id ?: data["gameId"]

        // Notification
        remoteMessage.notification?.let {
            // A message with only a data payload produces no notification, so the values read
            // above are dropped.
            sendNotification(
                it.body,
                it.title,
                it.imageUrl,
                gameId,
                power,
                messageType
            )
        }
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private fun sendNotification(
        messageBody: String?,
        title: String?,
        image: Uri?,
        gameId: String?,
        power: String?,
        messageType: String?
    ) {
        val intent = Intent(this, MainActivity::class.java)
        // If MainActivity is already in the task, the activities above it are cleared, so it comes
        // forward and receives this intent.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Each extra is added only when its value is present, so the receiver sees no key at all
        // for a missing value.
        if (gameId != null) {
            intent.putExtra("gameId", gameId)
        }
        if (power != null) {
            intent.putExtra("power", power)
        }
        if (messageType != null) {
            intent.putExtra("messageType", messageType)
        }
        // FLAG_ONE_SHOT lets this intent fire only once, and FLAG_IMMUTABLE keeps its extras from
        // being changed by whoever sends it; FLAG_UPDATE_CURRENT gives a pending intent still held by
        // an earlier notification this message's extras.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0 /* Request code */,
            intent,
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // The channel id comes from a string resource, and on API 26 and later a channel with that
        // id must exist for the notification to appear.
        val channelId = getString(R.string.default_notification_channel_id)
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(title)
            .setContentText(messageBody)
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setContentIntent(pendingIntent)

        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // The fixed id 0 means each new notification replaces the one this service showed before,
        // so at most one of them is visible at a time.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build())
    }

    /**
     * The callback runs only when the token fetch succeeds; on failure a warning is logged and the
     * callback is never called, so callers must not wait on it.
     */
    fun getToken(callback: (String) -> Unit) {
        val TAG = "ContentValues"
        Firebase.messaging.getToken().addOnCompleteListener(
            OnCompleteListener { task ->
                if (!task.isSuccessful) {
                    Log.w(TAG, "Fetching FCM registration token failed", task.exception)
                    return@OnCompleteListener
                }

                // Get new FCM registration token
                val token = task.result

                callback(token)
            })
    }
}

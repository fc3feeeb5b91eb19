// Stand-in for Firebase messaging (firebase-messaging, not served here; its servers and the device
// service can't be had). The registration token is made once and kept on the device. The host
// delivers each message by calling onMessageReceived of the registered FirebaseMessagingService.
package com.google.firebase.messaging

import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.IBinder
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.util.UUID

class FirebaseMessaging private constructor(private val context: Context) {
    fun getToken(): Task<String> {
        val preferences = context.getSharedPreferences("firebase_messaging", Context.MODE_PRIVATE)
        // The token is a random UUID made on the device, not one issued by the messaging servers
        // as in the library.
        val token = preferences.getString("token", null)
            ?: UUID.randomUUID().toString().also { preferences.edit().putString("token", it).apply() }
        return Tasks.forResult(token)
    }

    companion object {
        @JvmStatic
        fun getInstance() = FirebaseMessaging(FirebaseApp.getInstance().applicationContext)
    }
}

abstract class FirebaseMessagingService : Service() {
    open fun onMessageReceived(remoteMessage: RemoteMessage) {}

    override fun onBind(intent: Intent?): IBinder? = null
}

class RemoteMessage(val data: Map<String, String>, val notification: Notification?) {
    class Notification(val title: String?, val body: String?, val imageUrl: Uri?)
}

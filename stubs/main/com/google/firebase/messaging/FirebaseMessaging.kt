// Stand-in for Firebase Cloud Messaging, which needs Google Play services and Google's servers.
package com.google.firebase.messaging

import android.app.Application
import android.app.Service
import android.content.Intent
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    /** Made once per install. */
    val token get() = Tasks.forResult(
        (Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Application)
            .getSharedPreferences("fcm", Application.MODE_PRIVATE).run {
                getString("jeton", null) ?: UUID.randomUUID().toString().also { edit().putString("jeton", it).apply() }
            })

    companion object {
        // This stub returns a new object on every call, whereas the real getInstance returns one
        // shared instance.
        @JvmStatic fun getInstance() = FirebaseMessaging()
    }
}

abstract class FirebaseMessagingService : Service() {
    open fun onNewToken(token: String) {}
    open fun onMessageReceived(message: RemoteMessage) {}
    override fun onBind(intent: Intent?) = null
}

class RemoteMessage(val data: Map<String, String>, val notification: Notification?) {
    class Notification(val title: String?, val body: String?)
}

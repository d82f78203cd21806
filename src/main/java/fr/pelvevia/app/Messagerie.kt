/*
 * Firebase pushes arrive here. A refreshed push token is sent to the server only for a logged-in
 * user. Each displayable message becomes a high-priority notification on the "alertes" channel,
 * opening MainActivity with the message's "lien".
 */
package fr.pelvevia.app

import android.app.PendingIntent
import android.content.Intent

import androidx.compose.ui.graphics.toArgb
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Les notifications poussées par Firebase.
 */
class Messagerie : FirebaseMessagingService() {

    /** Le jeton change parfois : on le renvoie au serveur si l'on est connecté. */
    override fun onNewToken(token: String) {
        // The push token goes to the server authenticated by the session token, so it is skipped
        // when logged out.
        val session = Session.jeton(this) ?: return
        CoroutineScope(Dispatchers.IO).launch {
            Api.post("/push/appareil", JSONObject().put("jeton", token), session)
        }
    }

    override fun onMessageReceived(m: RemoteMessage) {
        // Data-only messages carry nothing to display and are dropped.
        val affichage = m.notification ?: return
        val intention = Intent(this, MainActivity::class.java)
            .apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP }
            .putExtra("lien", m.data["lien"] ?: "")
        // A time-based request code keeps each notification's PendingIntent separate, so
        // FLAG_UPDATE_CURRENT does not overwrite an earlier one's "lien".
        val ouverture = PendingIntent.getActivity(
            this, System.currentTimeMillis().toInt(), intention,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // "alertes" must match the channel id created in Pelvevia, or the notification is not
        // shown on API 26 and later.
        val alerte = NotificationCompat.Builder(this, "alertes")
            .setSmallIcon(R.drawable.ic_notification).setColor(Orange.toArgb())
            .setContentTitle(affichage.title).setContentText(affichage.body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(affichage.body))
            .setAutoCancel(true).setContentIntent(ouverture)
            .setPriority(NotificationCompat.PRIORITY_HIGH).build()
        try {
            // A time-based id makes each alert a new notification instead of replacing the
            // previous one.
            NotificationManagerCompat.from(this).notify(System.currentTimeMillis().toInt(), alerte)
        } catch (refus: SecurityException) {
            // Sans l'autorisation des notifications, on n'affiche rien.
        }
    }
}

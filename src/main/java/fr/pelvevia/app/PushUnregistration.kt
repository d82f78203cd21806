package fr.pelvevia.app

import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.tasks.await
import org.json.JSONObject

/**
 * Retire l'appareil du registre des destinataires push du compte (déconnexion).
 */
suspend fun oublierAppareil(jeton: String) {
    // A failed FCM token fetch skips the request instead of throwing to the caller.
    val fcm = try { FirebaseMessaging.getInstance().token.await() } catch (e: Throwable) { null }
    if (fcm != null) {
        Api.post("/push/oublier", JSONObject().put("jeton", fcm), jeton)
    }
}

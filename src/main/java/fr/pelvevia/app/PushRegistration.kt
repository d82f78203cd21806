package fr.pelvevia.app

import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.tasks.await
import org.json.JSONObject

/**
 * Enregistre auprès du backend l'appareil pour les notifications push (FCM).
 */
suspend fun enregistrerAppareil(jeton: String) {
    // A failed FCM token fetch skips registration instead of throwing to the caller.
    val fcm = try { FirebaseMessaging.getInstance().token.await() } catch (e: Throwable) { null }
    if (fcm != null) {
        Api.post("/push/appareil", JSONObject().put("jeton", fcm), jeton)
    }
}

/*
 * At startup, creates the "alertes" notification channel that Messagerie posts to.
 */
package fr.pelvevia.app

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager

/**
 * L'application au démarrage. On y crée le canal des notifications.
 */
class Pelvevia : Application() {
    override fun onCreate() {
        super.onCreate()
        val canal = NotificationChannel(
            "alertes",
            getString(R.string.canal_alertes),
            NotificationManager.IMPORTANCE_HIGH,
        ).apply { description = "Chaque appel résumé, rendez-vous pris ou client à rappeler" }
        // Repeating this on each start is harmless, because an existing channel keeps the user's
        // settings.
        getSystemService(NotificationManager::class.java).createNotificationChannel(canal)
    }
}

package fr.pelvevia.app

import androidx.compose.runtime.Composable

/**
 * Contenu composé au démarrage de MainActivity : affiche l'appli.
 */
class AppContent(private val activity: MainActivity) {
    /**
     * The invoke operator lets this object be called like a composable function.
     */
    @Composable
    operator fun invoke() {
        activity.Appli()
    }
}

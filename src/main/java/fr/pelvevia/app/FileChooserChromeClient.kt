package fr.pelvevia.app

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

/**
 * Intercepte l'<input type="file"> de la WebView pour ouvrir le sélecteur de fichiers Android
 * et renvoie le(s) fichier(s) choisi(s) au formulaire HTML.
 */
class FileChooserChromeClient(private val activity: MainActivity) : WebChromeClient() {

    override fun onShowFileChooser(
        v: WebView,
        rappel: ValueCallback<Array<Uri>>,
        p: FileChooserParams
    ): Boolean {
        // Une sélection est déjà en cours → on annule la précédente.
        activity.rappelFichiers?.onReceiveValue(null)
        // Kept on the activity so the picker's result can reach this callback.
        activity.rappelFichiers = rappel
        return try {
            activity.choixFichiers.launch(p.createIntent())
            true
        } catch (e: Throwable) {
            // Cleared so a later chooser will not answer this callback again; the page receives
            // null instead.
            activity.rappelFichiers = null
            rappel.onReceiveValue(null)
            false
        }
    }
}

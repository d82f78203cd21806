package fr.pelvevia.app

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import org.json.JSONObject

/**
 * Contrôle la navigation de la WebView et injecte le jeton de session dans le stockage local des
 * pages du site (localStorage.pelvevia_jeton), en rechargeant la page s'il a changé.
 *  - Le domaine du site et Stripe restent dans l'app ;
 *  - téléphone / mail s'ouvrent dans l'app téléphone / mail ;
 *  - tout autre lien externe s'ouvre dans le navigateur Android.
 */
class JetonWebViewClient(
    private val activity: MainActivity,
    private val jeton: String
) : WebViewClient() {

    private fun duSite(hote: String?) = hote == "site.example" || hote == "www.site.example"

    override fun shouldOverrideUrlLoading(v: WebView, r: WebResourceRequest): Boolean {
        val uri = r.url
        return when {
            // tel and mailto links carry no host, so they are matched by scheme first.
            uri.scheme == "tel" || uri.scheme == "mailto" -> {
                activity.startActivity(Intent(Intent.ACTION_VIEW, uri)); true
            }
            // Checked before the in-app hosts, so Google sign-in never loads inside the WebView.
            uri.host?.endsWith("accounts.google.com") == true -> {
                // L'authentification Google s'ouvre dans le navigateur Android.
                activity.ouvrirNavigateur(uri.toString()); true
            }
            // Only the site's hosts and hosts ending in stripe.com stay in the WebView; false lets it
            // load them.
            duSite(uri.host) || uri.host?.endsWith("stripe.com") == true -> false // on laisse la WebView gérer
            else -> { activity.ouvrirNavigateur(uri.toString()); true }
        }
    }

    override fun onPageFinished(v: WebView, url: String) {
        // Le jeton ne va qu'aux pages du site.
        if (!duSite(Uri.parse(url).host)) return
        // Jeton transmis comme littéral de chaîne JS échappé.
        val jetonJs = JSONObject.quote(jeton)
        // Reloads only when the stored value differs, so after the reload the values match and no
        // second reload follows.
        v.evaluateJavascript(
            "(function(){ if (localStorage.getItem('pelvevia_jeton') !== $jetonJs) { " +
            "localStorage.setItem('pelvevia_jeton', $jetonJs); location.reload(); } })()", null
        )
    }
}

/*
 * Drives MainActivity under Robolectric against an in-process Backend, checking the welcome
 * screen, e-mail sign-in and sign-up with a code, Google sign-in, the dashboard WebView, push
 * messages and the Api client's failure codes. Each test instance starts its own Backend on a free
 * port and points Api.adresse at it before the compose rule launches the activity, and arreter
 * stops it after the test. The helpers wait for Compose to go idle and then poll either the screen
 * or the server's maps, because replies arrive on other threads. connecte seeds a session on both
 * sides and recreates the activity, so the test then starts on the signed-in dashboard.
 */
package fr.pelvevia.app

import android.Manifest
import android.accounts.*
import android.app.NotificationManager
import android.content.*
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Bundle
import android.view.*
import android.webkit.*
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.core.view.children
import androidx.test.core.app.ActivityScenario
import com.google.firebase.messaging.RemoteMessage
import fr.pelvevia.stubs.*
import kotlinx.coroutines.runBlocking
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowContextImpl
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class AppliTest {
    /**
     * Field initializers run before the compose rule launches MainActivity, so every Api call the
     * activity makes reaches this test's own server.
     */
    private val backend = Backend(BuildConfig.GOOGLE_CLIENT_WEB).also { Api.adresse = it.adresse }
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val appli get() = RuntimeEnvironment.getApplication()

    /**
     * Stops the per-test server so its thread and port do not outlive the test.
     */
    @After fun arreter() = backend.arreter()

    private fun texte(t: String) = compose.onNodeWithText(t)
    /**
     * Polls for up to 5 seconds and lets Compose settle before each check.
     */
    private fun attendre(condition: () -> Boolean) = compose.waitUntil(5_000) { compose.waitForIdle(); condition() }
    private fun attendre(t: String) = attendre { compose.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Takes the most recent Intent the activity started, or null if there is none; the Robolectric
     * shadow removes it from its queue, so each call consumes one.
     */
    private fun ouvert() = shadowOf(compose.activity).nextStartedActivity
    /**
     * Searches the view tree depth-first and returns the first WebView, or null if there is none.
     */
    private fun webView(v: View = compose.activity.window.decorView): WebView? =
        v as? WebView ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull { webView(it) }

    private fun connecte(jeton: String) {
        backend.sessions[jeton] = "lea@exemple.fr"
        Session.garder(appli, jeton)
        compose.activityRule.scenario.recreate()
    }

    private fun saisir(courriel: String, mdp: String) {
        texte("E-mail").performTextInput(courriel)
        texte("Mot de passe").performTextInput(mdp)
    }

    /**
     * A push token held for courriel shows that the dashboard registered the device after sign-in.
     */
    private fun surTableau(courriel: String) {
        attendre { backend.appareils.containsValue(courriel) }
        texte("Se déconnecter").assertExists()
    }

    /** The README's start command: Accueil, then Tableau for a kept session. */
    @Test fun demarrage() {
        // Channel "alertes" must already exist at startup, with its name taken from
        // R.string.canal_alertes.
        val canal = appli.getSystemService(NotificationManager::class.java).getNotificationChannel("alertes")
        assertEquals(appli.getString(R.string.canal_alertes), canal.name)
        texte(SERVICES[0].titre).assertExists()
        println("Accueil :\n" + compose.onRoot().printToString())
        connecte("j1")
        texte("Se déconnecter").assertExists()
        println("Tableau, ${shadowOf(webView()).lastLoadedUrl} :\n" + compose.onRoot().printToString())
    }

    @Test fun accueilOuvreLesOffresEtLesPages() {
        texte(SERVICES[1].titre).performScrollTo().performClick()
        // An offer opens an ACTION_VIEW intent at BuildConfig.ESPACE followed by the offer's lien.
        assertEquals(BuildConfig.ESPACE + SERVICES[1].lien, ouvert().apply { assertEquals(Intent.ACTION_VIEW, action) }.dataString)
        texte("Confidentialité").performScrollTo().performClick()
        assertEquals(SITE + "confidentialite", ouvert().dataString)
    }

    @Test fun connexionRefuseePuisReussiePuisDeconnexion() {
        // A Compte with a null code counts as confirmed, so /connexion accepts it once the
        // password matches.
        backend.comptes["lea@exemple.fr"] = Backend.Compte("secret", null)
        texte("Se connecter avec mon e-mail").performScrollTo().performClick()
        saisir("lea@exemple.fr", "faux")
        texte("Se connecter").performClick()
        attendre("E-mail ou mot de passe incorrect.")
        texte("Connexion").assertExists()
        // The text is replaced rather than typed, because performTextInput would append to the
        // wrong password already in the field.
        texte("Mot de passe").performTextReplacement("secret")
        texte("Se connecter").performClick()
        surTableau("lea@exemple.fr")
        texte("Se déconnecter").performClick()
        attendre("Se connecter avec mon e-mail")
        // Signing out must clear the stored token and also remove this device's push token from
        // the server.
        assertNull(Session.jeton(appli))
        assertTrue(backend.appareils.isEmpty())
    }

    @Test fun inscriptionPuisCode() {
        texte("Pas encore de compte ? Créer mon compte").performScrollTo().performClick()
        saisir("tom@exemple.fr", "secret")
        texte("Créer mon compte").performClick()
        attendre("Valider")
        // Reads the six-digit code that the server generated at sign-up straight from its accounts
        // map.
        texte("Code").performTextInput(backend.comptes["tom@exemple.fr"]!!.code!!)
        texte("Valider").performClick()
        surTableau("tom@exemple.fr")
    }

    private fun google() {
        val a = compose.activity
        // With the framework credential service removed, androidx.credentials turns to a service
        // that names a provider under CREDENTIAL_PROVIDER_KEY, and the ServiceInfo below names
        // FournisseurGoogle.
        Shadow.extract<ShadowContextImpl>(a.baseContext).removeSystemService(Context.CREDENTIAL_SERVICE)
        shadowOf(a.packageManager).addOrUpdateService(ServiceInfo().apply {
            packageName = a.packageName; name = "Google"; applicationInfo = a.applicationInfo
            metaData = Bundle().apply { putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", FournisseurGoogle::class.java.name) }
        })
        texte("Continuer avec Google").performScrollTo().performClick()
    }

    @Test fun googleSansComptePuisNouveauCompte() {
        google()
        // With no Google account on the device, the provider answers NoCredentialException, and
        // the screen shows this message.
        attendre("Connexion Google impossible : aucun compte Google choisi.")
        val compte = Account("zoe@gmail.com", "com.google")
        shadowOf(AccountManager.get(appli)).addAccount(compte)
        // The provider uses user data "nom" as the display name that the welcome text shows.
        AccountManager.get(appli).setUserData(compte, "nom", "Zoé")
        texte("Continuer avec Google").performScrollTo().performClick()
        // For an unknown Google e-mail the server answers 428 until the terms are accepted, which
        // is why this screen and its J'accepte button appear.
        attendre("Bienvenue Zoé")
        texte("J'accepte").performClick()
        surTableau("zoe@gmail.com")
    }

    @Test fun tableauChargeLEspaceAvecLeJeton() {
        connecte("j1")
        val w = webView()!!
        assertEquals(BuildConfig.ESPACE, shadowOf(w).lastLoadedUrl)
        assertTrue(w.settings.javaScriptEnabled && w.settings.domStorageEnabled)
        // Opening the dashboard requests POST_NOTIFICATIONS and no other permission.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(compose.activity).lastRequestedPermission.requestedPermissions.single())
        // A page outside ESPACE must not receive the token script.
        w.webViewClient.onPageFinished(w, "https://stripe.com/")
        assertNull(shadowOf(w).lastEvaluatedJavascript)
        w.webViewClient.onPageFinished(w, BuildConfig.ESPACE)
        // Once an ESPACE page finishes loading, the session token is written into its
        // localStorage.
        assertTrue(shadowOf(w).lastEvaluatedJavascript.contains("localStorage.setItem('pelvevia_jeton', \"j1\")"))
        // A dynamic proxy answers getUrl with u and null to every other method. reste is true when
        // the client leaves the URL to load in the WebView.
        val reste = { u: String -> !w.webViewClient.shouldOverrideUrlLoading(w, Proxy.newProxyInstance(javaClass.classLoader,
            arrayOf(WebResourceRequest::class.java)) { _, m, _ -> if (m.name == "getUrl") Uri.parse(u) else null } as WebResourceRequest) }
        // Links inside ESPACE stay in the WebView.
        assertTrue(reste(BuildConfig.ESPACE + "factures"))
        val rappel = ValueCallback<Array<Uri>> {}
        // The chooser must report that it handled the request, start the params' intent for a
        // result, and keep rappel to deliver the picked files.
        assertTrue(w.webChromeClient!!.onShowFileChooser(w, rappel, object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        }))
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(compose.activity).nextStartedActivityForResult.intent.action)
        assertSame(rappel, compose.activity.rappelFichiers)
    }

    @Test fun messagerie() {
        val messagerie = Robolectric.setupService(Messagerie::class.java)
        // Token t0 arrives while signed out; the later check shows that it is not left registered
        // for the session.
        messagerie.onNewToken("t0")
        val lien = BuildConfig.ESPACE + "appels/7"
        messagerie.onMessageReceived(RemoteMessage(mapOf("lien" to lien), RemoteMessage.Notification("Nouvel appel", "À rappeler")))
        // The push must turn into exactly one notification on channel alertes, with the app's
        // small icon.
        val alerte = shadowOf(appli.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("alertes", alerte.channelId)
        assertEquals(R.drawable.ic_notification, alerte.smallIcon.resId)
        connecte("j1")
        messagerie.onNewToken("t1")
        attendre { backend.appareils["t1"] == "lea@exemple.fr" }
        assertFalse(backend.appareils.containsKey("t0"))
        // A fresh activity launched from the notification's content intent must load the push's
        // lien in its WebView instead of ESPACE.
        ActivityScenario.launch<MainActivity>(shadowOf(alerte.contentIntent).savedIntent).use { s ->
            s.onActivity { assertEquals(lien, shadowOf(webView(it.window.decorView)).lastLoadedUrl) }
        }
    }

    @Test fun apiReponsesEtEchecs() = runBlocking {
        Api.adresse = backend.adresse.removeSuffix("/client") // the server's own 404 page, not JSON
        // When the body is not JSON, Api keeps the HTTP code and falls back to a generic message
        // that carries it.
        assertEquals("404 Une erreur est survenue (404).", Api.post("/x").run { "$code $erreur" })
        backend.arreter()
        // With the server stopped the request cannot connect, which Api reports as code 0.
        assertEquals(0, Api.post("/x").code)
    }
}

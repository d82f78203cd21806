/*
 * One activity holds the current screen in Compose state and swaps it through aller, which also
 * clears the error message. Every sign-in path posts JSON through Api and, on success, ends in
 * connecter, which stores the token and opens the dashboard. The paths are email and password,
 * signup followed by an emailed code, and Google with an optional terms step. The dashboard is a
 * WebView built with the stored token. Its logout unregisters the device before dropping the
 * session. Notifications reopen this activity with a "lien" extra that the dashboard loads.
 */
package fr.pelvevia.app

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.webkit.*
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts.*
import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.*
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.*
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.*
import androidx.compose.ui.unit.*
import androidx.compose.ui.viewinterop.AndroidView
import androidx.credentials.*
import androidx.credentials.exceptions.GetCredentialException
import androidx.lifecycle.lifecycleScope
import com.google.android.libraries.identity.googleid.*
import kotlinx.coroutines.launch
import org.json.JSONObject

// La palette de la charte.
val Orange = Color(0xFFFF5A1F)
/**
 * Colours are 0xAARRGGBB, so the leading FF makes each fully opaque.
 */
val Encre = Color(0xFF0E1A3A)
val Papier = Color(0xFFF3F4EF)
val Gris = Color(0xFF4A5573)
val Trait = Color(0xFFCFD3C8)
val Jaune = Color(0xFFFFC72C)

// Les offres présentées dans l'application.
val SERVICES = listOf(
    Service(
        "\ud83d\udee0\ufe0f", "Artisans et TPE",
        "Elle répond pendant que vous travaillez et prend vos rendez-vous",
        "Dès 39 € / mois · 1er mois offert", "#commander",
    ),
    Service(
        "\ud83d\uded2", "Boutiques en ligne",
        "Votre service client : commandes, suivi des colis, produits",
        "Dès 69 € / mois · 1er mois offert", "?offre=boutique#commander",
    ),
    Service(
        "\ud83d\udcbc", "Recherche d'emploi",
        "Elle appelle les employeurs de votre ville pour vous",
        "99 € le 1er mois, puis offert jusqu'à l'emploi", "#emploi",
    ),
)

const val SITE = "https://site.example/"

class MainActivity : ComponentActivity() {
    /**
     * Pending callback for a WebView file picker, answered at most once by the result handler
     * below.
     */
    var rappelFichiers: ValueCallback<Array<Uri>>? = null
    /**
     * parseResult turns a cancelled pick into null, which still answers the WebView; clearing the
     * callback afterwards stops a stale one from being answered twice.
     */
    val choixFichiers = registerForActivityResult(StartActivityForResult()) {
        rappelFichiers?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(it.resultCode, it.data))
        rappelFichiers = null
    }
    /**
     * The grant result is ignored, so a refusal simply leaves notifications unshown.
     */
    private val permission = registerForActivityResult(RequestPermission()) {}
    private var ecran by mutableStateOf<Ecran>(Ecran.Accueil)
    private var message by mutableStateOf("")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A token kept from an earlier login skips straight to the dashboard instead of the
        // welcome screen.
        if (Session.jeton(this) != null) ecran = Ecran.Tableau
        val contenu = AppContent(this)
        setContent { contenu() }
    }

    fun ouvrirNavigateur(url: String) = startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))

    private fun aller(e: Ecran) {
        message = ""
        ecran = e
    }

    /**
     * Expects a "jeton" field in a successful body. Device registration runs in the background
     * while the screen switches at once.
     */
    private fun connecter(r: Reponse) {
        val jeton = r.corps.getString("jeton")
        Session.garder(this, jeton)
        lifecycleScope.launch { enregistrerAppareil(jeton) }
        aller(Ecran.Tableau)
    }

    /**
     * The callback runs only for a 2xx reply; otherwise the server's "detail" text, or a generic
     * message with the code, appears under the page content.
     */
    private fun envoyer(chemin: String, corps: JSONObject, succes: (Reponse) -> Unit) = lifecycleScope.launch {
        val r = Api.post(chemin, corps)
        if (r.ok) succes(r) else message = r.erreur
    }

    /**
     * Any account can be offered, not only ones already authorized, so first-time Google users can
     * sign up here.
     */
    private fun google() = lifecycleScope.launch {
        val option = GetGoogleIdOption.Builder().setServerClientId(BuildConfig.GOOGLE_CLIENT_WEB)
            .setFilterByAuthorizedAccounts(false).build()
        // A dismissed or failed account picker ends the attempt with a visible message and no
        // server call.
        val compte = try {
            GoogleIdTokenCredential.createFrom(CredentialManager.create(this@MainActivity)
                .getCredential(this@MainActivity, GetCredentialRequest(listOf(option))).credential.data)
        } catch (e: GetCredentialException) {
            message = "Connexion Google impossible : aucun compte Google choisi."
            return@launch
        }
        val r = Api.post("/google", JSONObject().put("idToken", compte.idToken))
        when {
            r.ok -> connecter(r)
            // 428 means the server wants the terms accepted first; the ID token is kept so
            // ConditionsGoogle can post it again with conditions=true. The display name falls back
            // to "".
            r.code == 428 -> aller(Ecran.ConditionsGoogle(compte.idToken, compte.id, compte.displayName ?: ""))
            else -> message = r.erreur
        }
    }

    @Composable
    fun Appli() = MaterialTheme(lightColorScheme(primary = Orange, surface = Papier, onSurface = Encre)) {
        Surface(Modifier.fillMaxSize()) {
            // Binding ecran to a local gives a stable value for the smart casts on the data-class
            // branches.
            when (val e = ecran) {
                Ecran.Accueil -> Accueil()
                Ecran.Tableau -> Tableau()
                Ecran.Connexion -> Identifiants(connexion = true)
                Ecran.Inscription -> Identifiants(connexion = false)
                is Ecran.Code -> Code(e)
                is Ecran.ConditionsGoogle -> ConditionsGoogle(e)
            }
        }
    }

    @Composable
    private fun Page(titre: String, image: Int?, retour: Boolean = true, contenu: @Composable ColumnScope.() -> Unit) =
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
            Arrangement.spacedBy(12.dp), Alignment.CenterHorizontally,
        ) {
            image?.let { Image(painterResource(it), null, Modifier.size(96.dp)) }
            Text(titre, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            contenu()
            // Shared error slot, filled by envoyer or google and emptied by aller on each screen
            // change.
            if (message.isNotEmpty()) Text(message, color = Orange, fontWeight = FontWeight.Bold)
            if (retour) TextButton({ aller(Ecran.Accueil) }, content = ComposableSingletons.retour)
        }

    @Composable
    private fun Saisie(etiquette: String, valeur: MutableState<String>, secret: Boolean = false) = OutlinedTextField(
        valeur.value, { valeur.value = it }, Modifier.fillMaxWidth(), label = { Text(etiquette) }, singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
    )

    @Composable
    private fun Bouton(texte: String, action: () -> Unit) =
        Button(action, Modifier.fillMaxWidth()) { Text(texte, fontSize = 17.sp, fontWeight = FontWeight.Bold) }

    @Composable
    private fun Liens() = Row {
        TextButton({ ouvrirNavigateur(SITE + "conditions") }, content = ComposableSingletons.conditions)
        TextButton({ ouvrirNavigateur(SITE + "confidentialite") }, content = ComposableSingletons.confidentialite)
    }

    @Composable
    private fun Accueil() = Page(stringResource(R.string.app_name), R.drawable.mascotte, retour = false) {
        // Each card opens the web space with its link appended, e.g. ESPACE +
        // "?offre=boutique#commander" for online shops.
        for (s in SERVICES) Column(
            Modifier.fillMaxWidth().border(1.dp, Trait).clickable { ouvrirNavigateur(BuildConfig.ESPACE + s.lien) }.padding(12.dp),
        ) {
            Text(s.icone + " " + s.pour, color = Gris)
            Text(s.titre, fontWeight = FontWeight.Bold)
            Text(s.prix, Modifier.background(Jaune), fontSize = 13.sp)
        }
        Button({ aller(Ecran.Connexion) }, Modifier.fillMaxWidth(), content = ComposableSingletons.connexionCourriel)
        OutlinedButton({ google() }, Modifier.fillMaxWidth()) { Text("Continuer avec Google") }
        TextButton({ aller(Ecran.Inscription) }, content = ComposableSingletons.inscription)
        Liens()
    }

    @Composable
    private fun Identifiants(connexion: Boolean) = Page(if (connexion) "Connexion" else "Inscription", R.drawable.ic_cible) {
        val courriel = remember { mutableStateOf("") }
        val mdp = remember { mutableStateOf("") }
        Saisie("E-mail", courriel)
        Saisie("Mot de passe", mdp, secret = true)
        // A lambda, so the JSON is built at click time from current field values; only the email
        // is trimmed, the password is sent as typed.
        val corps = { JSONObject().put("courriel", courriel.value.trim()).put("mdp", mdp.value) }
        if (connexion) {
            Bouton("Se connecter") { envoyer("/connexion", corps(), ::connecter) }
            TextButton({ ouvrirNavigateur(SITE + "mot-de-passe") }, content = ComposableSingletons.mdpOublie)
        } else {
            // After signup the email and password travel in Ecran.Code, because /code needs both
            // along with the emailed code to log in.
            Bouton("Créer mon compte") { envoyer("/inscription", corps()) { aller(Ecran.Code(null, courriel.value.trim(), mdp.value)) } }
            Liens()
        }
    }

    @Composable
    private fun Code(e: Ecran.Code) = Page("Confirmer mon compte", R.drawable.mascotte_pouce) {
        // Keyed on e so a new Code screen resets the field, prefilled with codeArrivee when it is
        // given.
        val code = remember(e) { mutableStateOf(e.codeArrivee ?: "") }
        Text("Saisissez le code reçu par e-mail à ${e.courriel}.", color = Gris)
        Saisie("Code", code)
        Bouton("Valider") { envoyer("/code", JSONObject().put("courriel", e.courriel).put("mdp", e.mdp).put("code", code.value), ::connecter) }
    }

    @Composable
    private fun ConditionsGoogle(e: Ecran.ConditionsGoogle) = Page("Bienvenue ${e.nom}", null) {
        Text("Pour créer votre compte avec ${e.courriel}, acceptez nos conditions.", color = Gris)
        Liens()
        Bouton("J'accepte") { envoyer("/google", JSONObject().put("idToken", e.idToken).put("conditions", true), ::connecter) }
    }

    @Composable
    private fun Tableau() = Column {
        // Without a stored token the dashboard draws nothing.
        val jeton = Session.jeton(this@MainActivity) ?: return@Column
        // From API 33 posting notifications needs a runtime permission; it is requested once when
        // the dashboard first appears.
        LaunchedEffect(Unit) { if (Build.VERSION.SDK_INT >= 33) permission.launch(Manifest.permission.POST_NOTIFICATIONS) }
        AndroidView({
            WebView(it).apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                webViewClient = JetonWebViewClient(this@MainActivity, jeton)
                webChromeClient = FileChooserChromeClient(this@MainActivity)
                // A notification's "lien" extra opens that page; a missing or blank one
                // (Messagerie puts "") falls back to the web space home.
                loadUrl(intent.getStringExtra("lien").orEmpty().ifBlank { BuildConfig.ESPACE })
            }
        }, Modifier.weight(1f).fillMaxWidth())
        // The order matters: the device is unregistered while the token is still usable, then the
        // session is forgotten and the welcome screen shown.
        TextButton({
            lifecycleScope.launch {
                oublierAppareil(jeton)
                Session.oublier(this@MainActivity)
                aller(Ecran.Accueil)
            }
        }, Modifier.align(Alignment.CenterHorizontally)) { Text("Se déconnecter", color = Gris) }
    }
}

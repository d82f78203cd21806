/*
 * Each screen the app can show is one subtype, and the data classes carry what their screen needs,
 * such as credentials kept for confirming a signup.
 */
package fr.pelvevia.app

/** Les écrans de l'application. */
sealed class Ecran {
    data object Accueil : Ecran()
    data object Tableau : Ecran()
    data class Code(val codeArrivee: String?, val courriel: String = "", val mdp: String = "") : Ecran()
    data class ConditionsGoogle(val idToken: String, val courriel: String, val nom: String) : Ecran()
    data object Connexion : Ecran()
    data object Inscription : Ecran()
}

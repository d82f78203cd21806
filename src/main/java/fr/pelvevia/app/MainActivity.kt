package fr.pelvevia.app

import androidx.compose.ui.graphics.Color

// La palette de la charte.
val Orange = Color(0xFFFF5A1F)
/**
 * Colours are 0xAARRGGBB, so the leading FF makes each fully opaque. Orange's value is repeated as
 * an Int for the notification colour in Messagerie.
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

package fr.pelvevia.app

/** Ce qu'on peut acheter. */
data class Service(val icone: String, val pour: String, val titre: String, val prix: String, val lien: String)

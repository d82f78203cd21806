package fr.pelvevia.app

import org.json.JSONObject

/** Ce que le serveur a répondu : un code HTTP et du JSON. */
data class Reponse(val code: Int, val corps: JSONObject) {
    /**
     * Any 2xx counts as success. For example, 204 is ok and 302 is not.
     */
    val ok get() = code in 200..299
    /** Le message d'erreur envoyé par le serveur, sinon un message générique. */
    val erreur get() = corps.optString("detail").ifBlank { "Une erreur est survenue ($code)." }
}

/*
 * Sends JSON requests to the client API and returns each answer as a Reponse holding the status
 * code and the parsed JSON body. Both post and get go through appeler. It builds the URL from
 * adresse plus the path, runs the blocking HttpURLConnection work on Dispatchers.IO, and adds a
 * Bearer header when a token is given. adresse is a mutable field on a shared object, so changing
 * it redirects every later call.
 */
package fr.pelvevia.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

// ---- API (/api/client) ----
object Api {
    // BuildConfig.API, unless a run points it elsewhere.
    var adresse = BuildConfig.API

    /**
     * The default empty JSONObject means a POST always sends a body, at least {}, so Content-Type
     * is always set.
     */
    suspend fun post(chemin: String, corps: JSONObject = JSONObject(), jeton: String? = null) =
        appeler("POST", chemin, corps, jeton)

    suspend fun get(chemin: String, jeton: String? = null) = appeler("GET", chemin, null, jeton)

    // Never throws: network failures become a Reponse with code 0 and a "detail" message.
    private suspend fun appeler(methode: String, chemin: String, corps: JSONObject?, jeton: String?) =
        withContext(Dispatchers.IO) {
            try {
                val c = (URL(adresse + chemin).openConnection() as HttpURLConnection).apply {
                    requestMethod = methode
                    connectTimeout = 15000
                    readTimeout = 30000
                    setRequestProperty("Accept", "application/json")
                    setRequestProperty("Origin", "https://site.example")
                    if (jeton != null) setRequestProperty("Authorization", "Bearer $jeton")
                    if (corps != null) {
                        doOutput = true
                        setRequestProperty("Content-Type", "application/json")
                        outputStream.use { it.write(corps.toString().toByteArray()) }
                    }
                }
                val code = c.responseCode
                // For a status of 400 or above this reads errorStream, which can be null; a
                // missing body becomes {} so callers still receive a JSON object.
                val txt = (if (code < 400) c.inputStream else c.errorStream)
                    ?.bufferedReader()?.use { it.readText() } ?: "{}"
                // A body that is not a JSON object, such as an HTML error page, yields an empty
                // JSONObject while the real status code is kept.
                val json = try { JSONObject(txt) } catch (_: Throwable) { JSONObject() }
                Reponse(code, json)
            } catch (_: Exception) {
                Reponse(0, JSONObject().put("detail", "Connexion impossible : vérifiez votre accès à Internet et réessayez."))
            }
        }
}

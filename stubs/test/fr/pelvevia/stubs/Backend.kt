// Stand-in for the project's backend (/api/client) on 127.0.0.1: accounts, codes, sessions and push tokens in memory.
package fr.pelvevia.stubs

import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetSocketAddress
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random

class Backend(private val clientGoogle: String) {
    class Compte(val mdp: String?, var code: String?)
    private class Refus(val code: Int, message: String) : Exception(message)

    val comptes = ConcurrentHashMap<String, Compte>()
    val sessions = ConcurrentHashMap<String, String>()
    val appareils = ConcurrentHashMap<String, String>()

    private val serveur = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/api/client/") { e ->
            val (code, corps) = try {
                200 to repondre(e.requestURI.path.substring(11), JSONObject(e.requestBody.reader().readText()),
                    e.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer "))
            } catch (x: Exception) { (if (x is Refus) x.code else 400) to JSONObject().put("detail", x.message) }
            val b = corps.toString().toByteArray()
            e.sendResponseHeaders(code, b.size.toLong())
            e.responseBody.use { it.write(b) }
        }
        start()
    }
    val adresse = "http://127.0.0.1:${serveur.address.port}/api/client"

    fun arreter() = serveur.stop(0)

    private fun ouvrir(courriel: String) = JSONObject().put("jeton", UUID.randomUUID().toString().also { sessions[it] = courriel })

    private fun repondre(chemin: String, q: JSONObject, session: String?): JSONObject {
        val courriel = q.optString("courriel")
        val compte = comptes[courriel]
        val mdp = q.optString("mdp")
        when (chemin) {
            "/inscription" -> {
                if ('@' !in courriel || mdp.isEmpty()) throw Refus(400, "Saisissez votre e-mail et un mot de passe.")
                if (compte != null) throw Refus(409, "Un compte existe déjà avec cette adresse.")
                comptes[courriel] = Compte(mdp, "%06d".format(Random.nextInt(1_000_000)))
                println("Backend : code envoyé à $courriel : ${comptes[courriel]!!.code}")
            }
            "/code" -> {
                if (compte?.code == null || compte.mdp != mdp || compte.code != q.optString("code").trim()) throw Refus(400, "Code incorrect.")
                compte.code = null
                return ouvrir(courriel)
            }
            "/connexion" -> {
                if (compte == null || compte.mdp != mdp) throw Refus(401, "E-mail ou mot de passe incorrect.")
                if (compte.code != null) throw Refus(403, "Confirmez d'abord votre compte avec le code reçu par e-mail.")
                return ouvrir(courriel)
            }
            "/google" -> {
                val charge = try {
                    JSONObject(String(Base64.getUrlDecoder().decode(q.getString("idToken").split(".")[1])))
                } catch (x: Exception) { JSONObject() }
                val email = charge.optString("email").lowercase()
                if (charge.optString("aud") != clientGoogle || email.isEmpty()) throw Refus(401, "Jeton Google refusé.")
                if (!comptes.containsKey(email) && !q.optBoolean("conditions")) throw Refus(428, "Acceptez les conditions.")
                comptes.putIfAbsent(email, Compte(null, null))
                return ouvrir(email)
            }
            "/push/appareil", "/push/oublier" -> {
                val titulaire = sessions[session ?: ""] ?: throw Refus(401, "Session inconnue.")
                if (chemin == "/push/appareil") appareils[q.getString("jeton")] = titulaire else appareils.remove(q.getString("jeton"))
            }
            else -> throw Refus(404, "Introuvable.")
        }
        return JSONObject()
    }
}

package fr.pelvevia.app

import android.content.Context

/** Le jeton de connexion reste sur le téléphone, privé à l'application. */
object Session {
    private fun prefs(c: Context) = c.getSharedPreferences("pelvevia", Context.MODE_PRIVATE)
    /**
     * This is null when no one is logged in.
     */
    fun jeton(c: Context) = prefs(c).getString("jeton", null)
    /**
     * apply() writes to disk later, but reads see the value at once.
     */
    fun garder(c: Context, j: String) = prefs(c).edit().putString("jeton", j).apply()
    fun oublier(c: Context) = prefs(c).edit().remove("jeton").apply()
}

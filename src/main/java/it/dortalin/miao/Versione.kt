package it.dortalin.miao

import android.content.Context
import org.json.JSONObject

/** Informazioni sull'app lette da assets/app.json. */
object Versione {
    var gloversione: String = "0"
    var glonomeapp: String = "DortaLinMiao"
    var glositoweb: String = "https://miaoapp.example"

    /** Legge app.json dagli assets e popola le variabili globali. */
    fun caricaversionefnz(contesto: Context) {
        // Any failure opening or parsing app.json is only logged; the globals keep their defaults,
        // so the version stays "0".
        try {
            val testo = contesto.assets.open("app.json")
                .bufferedReader(Charsets.UTF_8)
                .use { it.readText() }
            val json = JSONObject(testo)
            // A missing key falls back to the same default as the variable.
            gloversione = json.optString("versione", "0")
            glonomeapp = json.optString("nome", "DortaLinMiao")
        } catch (e: Exception) {
            GestoreLog.scrivilogfnz("ERRORE", "Versione", "caricaversionefnz", "errore", e.javaClass.simpleName)
        }
    }

    /** Nome mostrato nell'interfaccia: la parte "dortalin" viene omessa. */
    fun nomevisualizzatofnz(nome: String): String {
        // Case-insensitive removal: "DortaLinMiao" becomes "Miao". If the name holds only "dortalin"
        // in any casing, the result is empty and the full name is returned instead.
        val risultato = nome.replace("dortalin", "", true)
        return if (risultato.isEmpty()) nome else risultato
    }

    /** Crediti completi. */
    fun creditofnz(): String =
        "Analyst: MiaoAutore | Dev: Claude AI | v$gloversione | CC BY 4.0 - miaoapp.example"

    /** Crediti in forma compatta. */
    fun creditocompattofnz(): String =
        "v$gloversione \u00b7 Analyst: MiaoAutore \u00b7 Dev: Claude AI \u00b7 CC BY 4.0 - miaoapp.example"
}

package it.dortalin.miao

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONException
import org.json.JSONObject

// Preferenze (SharedPreferences), lette e scritte direttamente.
object Cfg {

    /**
     * Stays null until inizializzafnz runs. Until then reads return the given default and writes
     * are silently dropped.
     */
    var glopreferenze: SharedPreferences? = null

    // Chiavi che finiscono nel backup.
    var glochiavibackup: List<String> = listOf(
        "sensibilita", "durata", "nomegatto", "ascoltoschermospento", "arruolamento"
    )

    fun inizializzafnz(contesto: Context) {
        // applicationContext: niente perdite di memoria dall'Activity.
        glopreferenze = contesto.applicationContext
            .getSharedPreferences("cfg_nasosanmiao", Context.MODE_PRIVATE)
    }

    /**
     * The default also applies when preferences are not yet initialised, not only when the key is
     * missing.
     */
    fun leggibooleanofnz(chiave: String, predefinito: Boolean): Boolean {
        val preferenze = glopreferenze
        return if (preferenze != null) preferenze.getBoolean(chiave, predefinito) else predefinito
    }

    fun scrivibooleanofnz(chiave: String, valore: Boolean) {
        // apply() writes asynchronously, so a read right after sees the new value in memory before
        // it reaches disk.
        glopreferenze?.edit()?.putBoolean(chiave, valore)?.apply()
    }

    fun leggiinterofnz(chiave: String, predefinito: Int): Int {
        val preferenze = glopreferenze
        return if (preferenze != null) preferenze.getInt(chiave, predefinito) else predefinito
    }

    fun scriviinterofnz(chiave: String, valore: Int) {
        glopreferenze?.edit()?.putInt(chiave, valore)?.apply()
    }

    fun leggitestofnz(chiave: String, predefinito: String): String {
        return glopreferenze?.getString(chiave, predefinito) ?: predefinito
    }

    fun scrivitestofnz(chiave: String, valore: String) {
        glopreferenze?.edit()?.putString(chiave, valore)?.apply()
    }

    // --- Backup / ripristino delle impostazioni (JSON) ---

    // Esporta le preferenze di taratura in un JSONObject.
    @Throws(JSONException::class)
    fun esportafnz(): JSONObject {
        // These defaults match the ones importafnz falls back on, so an export followed by an
        // import leaves an unset key at the same value.
        val o = JSONObject()
        o.put("sensibilita", leggiinterofnz("sensibilita", 5))
        o.put("durata", leggiinterofnz("durata", 4))
        o.put("nomegatto", leggitestofnz("nomegatto", ""))
        o.put("ascoltoschermospento", leggibooleanofnz("ascoltoschermospento", false))
        o.put("arruolamento", leggitestofnz("arruolamento", ""))
        return o
    }

    // Importa le preferenze da un JSONObject, solo le chiavi presenti.
    // Sensibilità (1-10), durata (2-8) e nome (max 20 caratteri) vengono
    // limitati, così anche un backup modificato non porta fuori intervallo.
    fun importafnz(json: JSONObject) {
        // Out-of-range values are clamped, not rejected. A sensitivity of 15 is stored as 10, and
        // 0 is stored as 1.
        if (json.has("sensibilita")) scriviinterofnz("sensibilita", json.optInt("sensibilita", 5).coerceIn(1, 10))
        // A duration of 1 becomes 2, and 12 becomes 8.
        if (json.has("durata")) scriviinterofnz("durata", json.optInt("durata", 4).coerceIn(2, 8))
        // Keeps only the first 20 characters, so a 25-character name loses its last 5.
        if (json.has("nomegatto")) scrivitestofnz("nomegatto", json.optString("nomegatto", "").take(20))
        if (json.has("ascoltoschermospento")) scrivibooleanofnz("ascoltoschermospento", json.optBoolean("ascoltoschermospento", false))
        if (json.has("arruolamento")) scrivitestofnz("arruolamento", json.optString("arruolamento", ""))
    }

}

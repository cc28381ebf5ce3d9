package it.dortalin.miao

// NASO SAN MIAO — arruolamento: basi di occhi/orecchie e identita' base,
// salvate come testo JSON nelle impostazioni (Cfg).
object Arruolamento {
    var gloscattinecessari: Int = 3

    fun datifnz(): org.json.JSONObject? {
        val t = Cfg.leggitestofnz("arruolamento", "")
        // An empty stored text means not enrolled or cancelled; malformed JSON is treated the same
        // way.
        if (t.isEmpty()) return null
        return try { org.json.JSONObject(t) } catch (e: Exception) { null }
    }

    /** true se l'arruolamento e' stato completato. */
    fun arruolatofnz(): Boolean = datifnz()?.optBoolean("ok", false) ?: false

    /** Base degli occhi (0.5 se non arruolato). */
    fun baseocchifnz(): Float = (datifnz()?.optDouble("occhi", 0.5) ?: 0.5).toFloat()

    /** Base delle orecchie (0.5 se non arruolato). */
    fun baseorecchiefnz(): Float = (datifnz()?.optDouble("orecchie", 0.5) ?: 0.5).toFloat()

    /** Identita' base del padrone, se catturata. */
    fun identitafnz(): FloatArray? {
        // Unlike jsonavettorefnz, the length follows the stored array and is not fixed to
        // Sintesi.glodimensioni.
        val a = datifnz()?.optJSONArray("identita") ?: return null
        val v = FloatArray(a.length())
        for (i in 0 until a.length()) v[i] = a.optDouble(i, 0.0).toFloat()
        return v
    }

    /** Salva l'esito dell'arruolamento (basi di occhi e orecchie +
     *  identita' base del padrone). */
    fun salvafnz(occhi: Float, orecchie: Float, identita: FloatArray) {
        val o = org.json.JSONObject()
        o.put("ok", true)
        o.put("occhi", occhi.toDouble())
        o.put("orecchie", orecchie.toDouble())
        val ia = org.json.JSONArray()
        for (x in identita) ia.put(x.toDouble())
        o.put("identita", ia)
        // Overwrites any earlier enrollment; "ok" is always written as true here.
        Cfg.scrivitestofnz("arruolamento", o.toString())
    }

    /** Cancella l'arruolamento. */
    fun cancellafnz() { Cfg.scrivitestofnz("arruolamento", "") }

    /** Mediana dei valori (elemento centrale), 0.5 se la lista e' vuota. */
    fun medianafnz(valori: List<Float>): Float {
        if (valori.isEmpty()) return 0.5f
        val ordinati = valori.sorted()
        // For an even count this takes the upper middle element without averaging, e.g. [1, 2, 3,
        // 4] gives 3.
        return ordinati[ordinati.size / 2]
    }
}

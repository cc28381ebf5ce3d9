package it.dortalin.miao

import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

// NASO SAN MIAO — Archivio, persistenza di eventi e gruppi su file interno, in JSON.
// Per ogni evento conserva: id, timestamp, vettore, stato, confidenza, etichetta eventuale,
// gruppo e fonti; per ogni gruppo: id, centro, numero di membri ed etichetta eventuale.
// Gestisce la capienza massima degli eventi e registra gli errori nel log.
// Eventi e gruppi sono stati osservabili, condivisi da un'unica istanza.
object Archivio {
    /**
     * Compose state: assigning a new list notifies observers, so callers replace the whole list
     * rather than mutating it.
     */
    private val gloeventiState: androidx.compose.runtime.MutableState<List<Evento>> =
        androidx.compose.runtime.mutableStateOf(emptyList())
    var gloeventi: List<Evento>
        get() = gloeventiState.value
        set(valore) { gloeventiState.value = valore }
    private val gloGruppiState: androidx.compose.runtime.MutableState<List<Gruppo>> =
        androidx.compose.runtime.mutableStateOf(emptyList())
    var glogruppi: List<Gruppo>
        get() = gloGruppiState.value
        set(valore) { gloGruppiState.value = valore }
    var glocontesto: android.content.Context? = null
    /**
     * A single thread runs saves in submission order, so a later snapshot is never overwritten by
     * an earlier one.
     */
    var gloesecutore: ExecutorService = Executors.newSingleThreadExecutor()
    var glomassimoeventi: Int = 5000
    var gloschema: Int = 2


    /**
     * Returns null until caricafnz has stored a context; creates the "dati" folder on first use.
     */
    fun filearchiviofnz(): File? {
        val c = glocontesto ?: return null
        val cartella = File(c.filesDir, "dati")
        if (!cartella.exists()) cartella.mkdirs()
        return File(cartella, "archivio.json")
    }

    /** Carica l'archivio dal file interno. */
    fun caricafnz(contesto: android.content.Context) {
        // The application context is kept, not the caller's, so a long-lived object does not hold
        // an activity.
        glocontesto = contesto.applicationContext
        try {
            val file = filearchiviofnz() ?: return
            if (!file.exists()) return
            val radice = org.json.JSONObject(file.readText(Charsets.UTF_8))
            importajsonfnz(radice)
        } catch (e: Exception) {
            // A missing or unreadable file leaves the current lists untouched; only the exception
            // class name is logged.
            GestoreLog.scrivilogfnz("ERRORE", "Archivio", "caricafnz", "errore", e.javaClass.simpleName)
        }
    }

    fun vettoreajsonfnz(v: FloatArray): org.json.JSONArray {
        val a = org.json.JSONArray(); for (x in v) a.put(x.toDouble()); return a
    }

    /**
     * Always returns exactly Sintesi.glodimensioni values: a shorter array is padded with zeros
     * and a longer one is cut, e.g. 3 stored values with 5 dimensions give [a, b, c, 0, 0].
     */
    fun jsonavettorefnz(a: org.json.JSONArray?): FloatArray {
        val v = FloatArray(Sintesi.glodimensioni)
        if (a != null) {
            val n = minOf(Sintesi.glodimensioni, a.length())
            for (i in 0 until n) v[i] = a.optDouble(i, 0.0).toFloat()
        }
        return v
    }

    /** Esporta schema, gruppi ed eventi in un'unica struttura. */
    fun esportajsonfnz(): org.json.JSONObject {
        val radice = org.json.JSONObject()
        radice.put("schema", gloschema)
        val arrGruppi = org.json.JSONArray()
        for (g in glogruppi) {
            val o = org.json.JSONObject()
            o.put("id", g.id)
            o.put("centro", vettoreajsonfnz(g.centro))
            o.put("n", g.n)
            // JSONObject.NULL keeps the key present, so import can tell a removed label apart with
            // isNull.
            o.put("etichetta", g.etichetta ?: org.json.JSONObject.NULL)
            arrGruppi.put(o)
        }
        val arr = org.json.JSONArray()
        for (e in gloeventi) {
            val o = org.json.JSONObject()
            o.put("id", e.id)
            o.put("ts", e.ts)
            o.put("vec", vettoreajsonfnz(e.vec))
            o.put("stato", e.stato)
            o.put("conf", e.conf.toDouble())
            o.put("etichetta", e.etichetta ?: org.json.JSONObject.NULL)
            o.put("nonso", e.nonso)
            o.put("gruppo", e.gruppo)
            o.put("fonti", e.fonti)
            arr.put(o)
        }
        radice.put("gruppi", arrGruppi)
        radice.put("eventi", arr)

        return radice
    }

    /** Sostituisce gruppi ed eventi da una struttura esportata (usato dal backup). */
    fun importajsonfnz(radice: org.json.JSONObject) {
        // Both arrays must exist before anything is replaced; a bad structure throws and leaves
        // the archive as it was.
        if (!radice.has("eventi") || !radice.has("gruppi")) throw IllegalArgumentException("struttura non valida")
        val arrGruppi = radice.getJSONArray("gruppi")
        val arr = radice.getJSONArray("eventi")
        val gs = ArrayList<Gruppo>(arrGruppi.length())
        for (i in 0 until arrGruppi.length()) {
            val o = arrGruppi.getJSONObject(i)
            gs.add(Gruppo(o.getInt("id"), jsonavettorefnz(o.optJSONArray("centro")),
                o.optInt("n", 0), if (o.isNull("etichetta")) null else o.optString("etichetta")))
        }
        val nuovi = ArrayList<Evento>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            nuovi.add(
                Evento(
                    id = o.getLong("id"),
                    ts = o.optLong("ts", 0L),
                    vec = jsonavettorefnz(o.optJSONArray("vec")),
                    stato = o.optString("stato", ""),
                    conf = o.optDouble("conf", 0.0).toFloat(),
                    etichetta = if (o.isNull("etichetta")) null else o.optString("etichetta"),
                    nonso = o.optBoolean("nonso", false),
                    gruppo = o.optInt("gruppo", -1),
                    fonti = o.optString("fonti", "")
                )
            )
        }
        // Both lists are swapped together under the lock, after all parsing has succeeded, so a
        // parse error never leaves half an import.
        synchronized(Archivio) {
            glogruppi = gs
            gloeventi = nuovi

        }

    }

    /** Salva l'archivio su file, sull'esecutore dedicato e senza lasciare file a metà. */
    fun salvafnz() {
        if (glocontesto == null) return
        val testo: String
        // The snapshot is serialized under the lock on the calling thread; only the file write is
        // deferred.
        synchronized(Archivio) { testo = esportajsonfnz().toString() }
        gloesecutore.execute {
            try {
                val file = filearchiviofnz() ?: return@execute
                // Writing to a temporary file first means a crash mid-write leaves the previous
                // archive intact until the rename.
                val tmp = File(file.parentFile, "archivio.json.tmp")
                tmp.writeText(testo, Charsets.UTF_8)
                if (file.exists()) file.delete()
                tmp.renameTo(file)
            } catch (e: Exception) {
                GestoreLog.scrivilogfnz("ERRORE", "Archivio", "salvafnz", "errore", e.javaClass.simpleName)
            }
        }
    }

    /** Etichetta effettiva di un evento: la propria oppure quella del gruppo. */
    fun etichettaeffettivafnz(e: Evento): String? {
        if (e.etichetta != null) return e.etichetta
        return glogruppi.firstOrNull { it.id == e.gruppo }?.etichetta
    }

    /**
     * Aggiunge un evento, assegnandogli un gruppo con `Gruppi.assegnafnz`,
     * rispettando la capienza. Quando occorre viene tolto il più vecchio
     * tra gli eventi senza etichetta effettiva.
     */
    fun aggiungieventofnz(e: Evento) {
        synchronized(Archivio) {
            val gruppi = ArrayList(glogruppi)
            // Assegna il gruppo
            e.gruppo = Gruppi.assegnafnz(e, gruppi)
            val lista = ArrayList(gloeventi)
            lista.add(e)
            // Events are in insertion order, so index 0 is the oldest; with a capacity of 5000,
            // the 5001st add removes one event.
            while (lista.size > glomassimoeventi) {
                // Tolgo il primo evento senza etichetta effettiva (né propria
                // né del gruppo); se ci fossero solo etichettati,
                // toglierei il più vecchio.
                val idx = lista.indexOfFirst { etichettaeffettivafnz(it) == null }
                // When every event has an effective label, the oldest is dropped anyway, so the
                // capacity always holds.
                lista.removeAt(if (idx >= 0) idx else 0)
            }
            glogruppi = gruppi
            gloeventi = lista
        }
        // Saving runs outside the lock; salvafnz takes its own snapshot.
        salvafnz()
    }

    /** Assegna o rimuove l'etichetta di un evento. */
    fun impostaetichettaeventofnz(id: Long, etichetta: String?) {
        synchronized(Archivio) {
            gloeventi = gloeventi.map {
                if (it.id == id) it.copy(
                    etichetta = etichetta,
                    // "nonso" vale true quando l'etichetta viene rimossa
                    nonso = etichetta == null
                ) else it
            }
        }
        salvafnz()
    }

    /**
     * Assegna o rimuove l'etichetta di un gruppo; vale come etichetta
     * effettiva per i membri senza etichetta propria.
     */
    fun etichettagruppofnz(idgruppo: Int, etichetta: String?) {
        synchronized(Archivio) {
            // Changing a group label also changes the effective label of unlabeled members, and so
            // which events eviction protects.
            glogruppi = glogruppi.map {
                if (it.id == idgruppo) it.copy(etichetta = etichetta) else it
            }
        }
        salvafnz()
    }

    /**
     * Sostituisce gruppi ed eventi (per esempio dopo un nuovo raggruppamento).
     */
    fun sostituiscigruppifnz(gruppi: List<Gruppo>, eventi: List<Evento>) {
        synchronized(Archivio) { glogruppi = gruppi; gloeventi = eventi }
        salvafnz()
    }

    /** Cancella l'archivio e resetta la stima. */
    fun cancellatuttofnz() {
        synchronized(Archivio) {
            gloeventi = emptyList()
            glogruppi = emptyList()
        }
        salvafnz()
        // Reset after the save is queued, while the file write may still be pending.
        Sintesi.glostimacorrente = null
    }

    /**
     * Nomi di etichette personalizzate presenti nei dati e assenti dalla
     * lista degli stati gloStati.
     */
    fun etichettepersonalizzatefnz(): List<String> {
        // Labels equal to a preset state are excluded; the LinkedHashSet keeps first-seen order,
        // events before groups, without duplicates.
        val preset = Sintesi.gloStati.toSet()
        val vista = LinkedHashSet<String>()
        for (e in gloeventi) {
            val x = e.etichetta
            if (x != null && x !in preset) vista.add(x)
        }
        for (g in glogruppi) {
            val x = g.etichetta
            if (x != null && x !in preset) vista.add(x)
        }
        return vista.toList()
    }

}

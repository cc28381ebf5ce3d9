package it.dortalin.miao

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Risposta -- trasforma segnali del corpo + materiale soggettivo (archivio adattivo)
 * in una stima della risposta del gatto.
 *
 * Le risposte canoniche sono: Fiducia, Attento, Rifiuto, Infastidito, Sorpreso, Neutro.
 *
 * Superfici:
 *   interpretafnz(List<SegnaliCorpo>, Long) -> RispostaStima   (calcola la stima e salva il vettore corrente)
 *   valutadastimolofnz(Long)                                   (legge la finestra su un thread dedicato)
 *   recentefnz() -> RispostaStima?
 *   correggifnz(String?)                                       (registra la scelta dell'operatore)
 *
 * Risposta e' un oggetto singleton con stato mutabile globale.
 */
object Risposta {

    // --- Catalogo etichette canoniche
    var gloRisposte: List<String> = listOf(
        "Fiducia", "Attento", "Rifiuto", "Infastidito", "Sorpreso", "Neutro"
    )

    // --- Stato osservabile corrente (cache ultima stima; null se mai calcolata)
    var glocorrente: RispostaStima? by mutableStateOf<RispostaStima?>(null)

    // --- Ultimo vettore classificato (usato dalla correzione)
    var glovettorecorrente: FloatArray? = null

    // --- Config
    var gloscadenza: Long = 12_000L               // ms: oltre, `recentefnz` restituisce null
    var gloritardolettura: Long = 1_500L          // ms attesa per lasciare il buffer riempirsi
    var glofinestralettura: Long = 2_600L         // ms di finestra da leggere per interpretare

    // --- k-NN ibrido (miscela archivio + base) ---
    // Vicini pesati (1/(1+d^2*20)), niente maggioranza,
    // cosi' lo scarto di distanza vale piu' dell'ordine di arrivo.
    var gloneivicini: Int = 5                     // k
    var gloesecutore: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Valuta lo stimolo corrente leggendo la finestra recente da Riconoscimento.
     */
    fun valutadastimolofnz(ts: Long) {
        // The single-thread executor runs requests one at a time, so overlapping stimuli queue up
        // instead of reading the buffer concurrently.
        gloesecutore.execute {
            try {
                // The wait gives the buffer time to fill with frames after the stimulus before the
                // window is read.
                Thread.sleep(gloritardolettura)
                val finestra = Riconoscimento.finestrafnz(glofinestralettura)
                if (finestra.isEmpty()) return@execute
                // The estimate is stamped with the time of the read, not the stimulus ts, so
                // recentefnz measures freshness from when it was computed.
                val stima = interpretafnz(finestra, System.currentTimeMillis())
                glocorrente = stima
                GestoreLog.scrivilogfnz(
                    "INFO", "Risposta", "valutadastimolofnz",
                    "ok", stima.risposta
                )
            } catch (e: Exception) {
                // Exceptions are logged and then swallowed, so a failed read leaves glocorrente
                // unchanged.
                GestoreLog.scrivilogfnz(
                    "ERRORE", "Risposta", "valutadastimolofnz",
                    "errore", e.javaClass.simpleName
                )
            }
        }
    }

    /**
     * Corpo -> vettore -> k-NN ibrido.
     * Con archivio abbastanza vicino, la stima segue il materiale soggettivo del gatto;
     * altrimenti ricade sulle euristiche sui singoli segnali.
     *
     * @param finestra  lista di SegnaliCorpo (ultima = piu' recente; usata la media).
     * @param ts        timestamp di riferimento.
     */
    fun interpretafnz(finestra: List<SegnaliCorpo>, ts: Long): RispostaStima {
        val baseOcchi = Arruolamento.baseocchifnz()
        val baseOrec  = Arruolamento.baseorecchiefnz()

        var somaOcchi = 0f; var somaOrecchie = 0f; var somaOrientamento = 0f
        var minAperturaOcchi = 1f; var maxAperturaOcchi = 0f
        for (c in finestra) {
            somaOcchi        += c.aperturaocchi
            somaOrecchie     += c.orecchiealtezza
            somaOrientamento += c.orientamento
            if (c.aperturaocchi < minAperturaOcchi) minAperturaOcchi = c.aperturaocchi
            if (c.aperturaocchi > maxAperturaOcchi) maxAperturaOcchi = c.aperturaocchi
        }
        // An empty window gives n = 0 and NaN averages, and finestra.last() below would throw;
        // valutadastimolofnz returns early on an empty window, but direct callers must do the
        // same.
        val n           = finestra.size.toFloat()
        val mediaOcchi  = somaOcchi / n
        val mediaOrec   = somaOrecchie / n
        val mediaOrient = somaOrientamento / n

        // --- Lampeggio lento: onda ampia nella finestra (minimo basso rispetto alla base,
        //     poi riapertura). E' un SEGNALE: alza Fiducia e viaggia nella stima,
        //     non diventa un'etichetta autonoma.
        val minimeBasso = minAperturaOcchi < (baseOcchi * 0.65f)
        val ampiaOnda = (maxAperturaOcchi - minAperturaOcchi) > 0.22f
        val lastApertura = finestra.last().aperturaocchi
        // Slow blink needs all three conditions: a swing over 0.22, a minimum under 65% of the
        // baseline, and a last value at least 0.10 above the minimum, so a window that ends with
        // the eyes still closed does not count.
        val slowBlink = ampiaOnda && minimeBasso && lastApertura > (minAperturaOcchi + 0.10f)

        // Euristiche scalate su base individuale.
        val pFiducia = if (slowBlink) 0.90f
                  else if (mediaOcchi < baseOcchi * 0.80f && mediaOrient > 0.50f) 0.50f
                  else 0.10f

        val pAttento = if (mediaOrient > 0.60f && mediaOrec > baseOrec * 0.90f)
                  0.30f + mediaOrient * 0.50f
              else 0.15f

        val pRifiuto = if (mediaOrient < 0.35f) 0.30f + (1f - mediaOrient) * 0.60f
                  else 0.10f

        val pInfastidito = if (mediaOrec < baseOrec * 0.60f) 0.70f else 0.10f

        // The threshold is capped at 1, so a high baseline still leaves a reachable surprise
        // threshold.
        val pSorpreso = if (mediaOcchi > minOf(1f, baseOcchi * 1.40f) &&
                            mediaOrec > baseOrec * 0.90f) 0.60f
                   else 0.10f

        val pNeutro = 0.20f

        val probEuristica = mutableMapOf<String, Float>(
            "Fiducia"     to pFiducia,
            "Attento"     to pAttento,
            "Rifiuto"     to pRifiuto,
            "Infastidito" to pInfastidito,
            "Sorpreso"    to pSorpreso,
            "Neutro"      to pNeutro
        )

        // --- Vettore corrente via Sintesi (snapshot per eventuale correzione futura) ---
        val segnaliMedi = SegnaliCorpo(
            vistoviso = true, confidenza = 1f,
            aperturaocchi = mediaOcchi,
            aperturaocchisx = mediaOcchi, aperturaocchidx = mediaOcchi,
            orecchiealtezza   = mediaOrec,
            orientamento = mediaOrient
        )
        // The vector is stored globally so that a later correggifnz call files the operator's
        // choice against this window.
        val vec = Sintesi.costruiscivettorefnz(null, null, ts, segnaliMedi)
        glovettorecorrente = vec

        // --- k-NN ibrido: miscela archivio + base ---

        // 1. Candidati dall'archivio (vec[27] > 0.5, risposta nel catalogo, distanza < 0.9)
        val vicini = mutableListOf<Pair<Float, String>>()
        val risposteValide = gloRisposte.toSet()
        for (evento in Archivio.gloeventi) {
            // Events whose vector is too short to have index 27, or whose flag there is at most
            // 0.5, are skipped before any distance is computed.
            if (evento.vec.size <= 27 || evento.vec[27] <= 0.5f) continue
            val risp = Archivio.etichettaeffettivafnz(evento) ?: continue
            if (risp !in risposteValide) continue
            val d = Sintesi.distanzafnz(vec, evento.vec)
            // Only candidates closer than 0.9 are kept; if none remain, the estimate falls back to
            // the heuristics alone.
            if (d < 0.9f) vicini.add(d to risp)
        }

        // 2. Miscela vicini.
        //    - Nessun vicino -> pesi euristica pura.
        //    - Altrimenti: media ponderata (1/(1+d^2*20)); il fattore di fiducia spinge
        //      l'archivio quando i vicini sono stretti, lascia spazio all'euristica se lontani.
        val pesiArchivio = mutableMapOf<String, Float>()
        var sommaPesiArchivio = 0f

        if (vicini.isNotEmpty()) {
            // Sorting by distance first means take(k) keeps the k nearest, not the first k
            // archived.
            vicini.sortBy { it.first }
            val scelti = vicini.take(gloneivicini)
            for ((d, risp) in scelti) {
                // Weight drops quickly with distance: d=0 gives 1, d=0.2 gives about 0.56, d=0.5
                // gives about 0.17.
                val peso = 1f / (1f + d * d * 20f)
                pesiArchivio[risp] = (pesiArchivio[risp] ?: 0f) + peso
                sommaPesiArchivio  += peso
            }
        }

        // 3. Punteggi finali
        val rispFinali = mutableMapOf<String, Float>()
        if (vicini.isEmpty()) {
            rispFinali.putAll(probEuristica)
        } else {
            // With one neighbour at d=0 the weight sum is 1, so archive trust is 1/1.6 = 0.625;
            // the 0.6 keeps the heuristics in the blend however close the neighbours are.
            val fiduciaArchivio = sommaPesiArchivio / (sommaPesiArchivio + 0.6f)
            val risposte = (probEuristica.keys + pesiArchivio.keys).toSet()
            for (s in risposte) {
                // Labels found only in the archive get a 0.05 heuristic floor instead of zero.
                val pe = probEuristica[s] ?: 0.05f
                val pa = pesiArchivio[s] ?: 0f
                val pArchivio = pa / sommaPesiArchivio
                rispFinali[s] = (1f - fiduciaArchivio) * pe + fiduciaArchivio * pArchivio
            }
        }

        // 4. Normalizza (safety floor, poi rinormalizza)
        val sommaProb = rispFinali.values.fold(0f) { acc, v -> acc + maxOf(v, 0.001f) }
        // Each score is floored at 0.001 before dividing, so no label reaches exactly zero and the
        // normalised values sum to 1.
        val rispFinaliNorm = rispFinali.mapValues { (_, v) -> maxOf(v, 0.001f) / sommaProb }

        // --- risposta e confidenza ---
        // Confidenza = probabilita' del vincitore.
        val vincitore = rispFinaliNorm.maxByOrNull { it.value }
        // The map is never empty, because the heuristic labels are always present, so the fallback
        // does not occur in practice.
        val risp      = vincitore?.key ?: "Neutro"
        val conf      = vincitore?.value ?: 0f

        return RispostaStima(
            punteggi  = rispFinaliNorm,
            risposta  = risp,
            conf      = conf,
            ts        = ts,
            slowblink = slowBlink
        )
    }

    /**
     * Registra nell'archivio un evento con il vettore dell'ultima stima e la [scelta]
     * dell'operatore (null = "non so"); se [scelta] non e' null aggiorna anche la
     * risposta dello stato osservabile.
     */
    fun correggifnz(scelta: String?) {
        // Without a previous estimate there is no vector to archive, so the correction is dropped.
        val vec = glovettorecorrente ?: return
        val ts  = System.currentTimeMillis()
        Archivio.aggiungieventofnz(
            Evento(
                id                  = ts,
                ts                  = ts,
                vec           = vec,
                stato               = "",
                conf                = 0f,
                etichetta           = scelta,
                nonso               = (scelta == null),
                gruppo      = -1,
                fonti               = "RC"
            )
        )
        // aggiorna lo stato osservabile con la risposta scelta.
        val c = glocorrente
        // A "don't know" (null) still archives the event but leaves the observed answer unchanged.
        if (scelta != null && c != null) {
            // Only the label changes; scores and confidence still describe the computed estimate.
            glocorrente = c.copy(risposta = scelta)
        }
        GestoreLog.scrivilogfnz("INFO", "Risposta", "correggifnz", "ok", scelta ?: "non so")
    }

    /**
     * Restituisce la RispostaStima corrente se entro gloscadenza, null altrimenti.
     */
    fun recentefnz(): RispostaStima? {
        val c = glocorrente ?: return null
        // The window is inclusive, so an estimate exactly gloscadenza ms old is still returned.
        return if (System.currentTimeMillis() - c.ts <= gloscadenza) c else null
    }

}

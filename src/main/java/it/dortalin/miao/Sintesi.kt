package it.dortalin.miao

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt

// MIAO — Sintesi
// Costruisce il vettore di feature multimodale a partire dai vettori grezzi
// di audio, video e modello del corpo, e determina lo stato relazionale
// tramite un classificatore k-Nearest-Neighbor ponderato per distanza
// combinato con un prior prodotto da regole euristiche.
//
// Peso di ciascun vicino dentro il k-NN:
//
//     w_i = 1 / (1 + 20 * d_i²)
//
// La predizione finale e' una media convessa tra prior e k-NN:
//
//     P(stato) = (1 - lambda) * prior(stato) + lambda * p_knn(stato)
//
// con lambda = W / (W + 0.6), dove W e' la somma dei pesi dei vicini.
// Senza vicini rilevanti domina il prior; con vicini vicini e numerosi
// domina l'esperienza registrata nell'archivio.
// =================================================================
object Sintesi {

    // Stati possibili. Ordine = indice nel vettore prodotto da priorefnz.
    var gloStati: List<String> = listOf(
        "Calmo", "Felice", "Curioso", "Giocoso", "Agitato", "Richiesta", "Spaventato"
    )

    // Ultima stima calcolata, osservabile da Compose.
    var glostimacorrente by mutableStateOf<Stima?>(null)

    // Dimensionalita totale del vettore (audio + video + corpo + ciclo giorno).
    var glodimensioni = 28

    // Pi greco, usato solo nelle funzioni trigonometriche del ciclo giorno.
    var glopigreco = 3.1415927f

    // Throttling per l'auto-salvataggio degli eventi dal ramo video.
    var gloultimosalvataggiovideo = 0L
    var glointervallovideo = 30000L  // 30 secondi tra due salvataggi video consecutivi

    // Numero di vicini considerati nel k-NN.
    var gloneivicini = 5

    // ============================================================
    // COSTRUZIONE DEL VETTORE 28-D
    // ============================================================
    // Layout del vettore:
    //   indici 0..13   : audio
    //   indici 14..19  : video
    //   indici 20..21  : flagHa_audio, flagHa_video
    //   indici 22..23  : sin/cos del progresso nella giornata
    //   indici 24..25  : apertura occhi, altezza orecchie
    //   indice 26      : orientamento testa
    //   indice 27      : flagHa_collare (modello del corpo visibile)
    fun costruiscivettorefnz(
        audio: FloatArray?, video: FloatArray?,
        ts: Long, corpo: SegnaliCorpo? = null
    ): FloatArray {
        // Fields of a missing sensor stay 0 with their flag at 0, and distanzafnz skips them
        // through the flag.
        val v = FloatArray(glodimensioni)

        if (audio != null) {
            // audio must hold at least 14 values and video at least 6. Extra values are ignored.
            for (i in 0 until 14) v[i] = audio[i]
            v[20] = 1f  // flagHa_audio
        }

        if (video != null) {
            for (i in 0 until 6) v[14+i] = video[i]
            v[21] = 1f  // flagHa_video
        }

        // Modello del corpo: solo se c'e' un volto effettivamente visibile.
        if (corpo != null && corpo.vistoviso) {
            v[24] = corpo.aperturaocchi
            v[25] = corpo.orecchiealtezza
            v[26] = corpo.orientamento
            v[27] = 1f  // flagHa_collare: modello del corpo visibile
        }

        // Progresso giornata: coppia (sin, cos) per rappresentare il tempo nel
        // ciclo 24h mantenendo continuita' alla mezzanotte.
        val cal = java.util.Calendar.getInstance()
        cal.timeInMillis = ts
        // Uses the device's default time zone at minute resolution. Example: 06:00 gives ore = 6,
        // so sin = 1 and cos ≈ 0.
        val ore = cal.get(java.util.Calendar.HOUR_OF_DAY) + cal.get(java.util.Calendar.MINUTE)/60f
        v[22] = sin(2f*glopigreco*ore/24f)
        v[23] = cos(2f*glopigreco*ore/24f)

        return v
    }

    // ============================================================
    // DISTANZA EUCLIDEA RISCALATA
    // ============================================================
    // Calcola la distanza euclidea usando solo le sotto-componenti dove
    // ENTRAMBI gli eventi hanno il sensore disponibile: somma pesata dei
    // quadrati delle differenze, divisa per la somma dei pesi, poi sqrt.
    //
    // Le componenti del ciclo giornaliero (sin/cos) pesano 0.25; le 14
    // audio, le 6 video e le 3 del corpo restano con peso 1.
    //
    // Se nessun sensore e' disponibile in entrambi gli eventi ritorna 1.0,
    // valore oltre la soglia di rilevanza usata dal k-NN.
    fun distanzafnz(a: FloatArray, b: FloatArray): Float {
        var dist = 0f
        var numel = 0f

        if (a[20] > 0.5f && b[20] > 0.5f) {
            for (i in 0 until 14) { val d = a[i]-b[i]; dist += d*d; numel += 1f }
        }
        if (a[21] > 0.5f && b[21] > 0.5f) {
            for (i in 14 until 20) { val d = a[i]-b[i]; dist += d*d; numel += 1f }
        }
        if (a[27] > 0.5f && b[27] > 0.5f) {
            for (i in 24 until 27) { val d = a[i]-b[i]; dist += d*d; numel += 1f }
        }

        // Returning here skips the time-of-day terms, so two events sharing no sensor are never
        // neighbours on clock time alone; 1.0 is above the 0.9 cutoff in classificafnz.
        if (numel == 0f) return 1f
        val pesoGlobale = 0.25f
        // The sin/cos pair adds at most 0.5 to numel. With only audio shared, numel = 14 + 0.5 =
        // 14.5.
        for (i in 22 until 24) { val d = a[i]-b[i]; dist += pesoGlobale*d*d; numel += pesoGlobale }
        return sqrt(dist / numel)
    }

    // ============================================================
    // PRIOR
    // ============================================================
    // Funzione pura che ricava dal vettore un punteggio euristico per
    // ciascuno stato, usando le feature audio (indici 0, 2, 4, 5, 6) e
    // video (indici 14, 15) se presenti. I punteggi vengono limitati
    // inferiormente a 0.001 e normalizzati a somma uno.
    //
    // Le stime sono grossolane ed euristiche: danno al sistema una
    // partenza ragionevole prima dei primi eventi etichettati.
    fun priorefnz(v: FloatArray): FloatArray {
        val haAudio = v[20] > 0.5f
        val haVideo = v[21] > 0.5f
        val rms = if (haAudio) v[0] else 0f
        val durata = if (haAudio) v[2] else 0f
        val centroide = if (haAudio) v[4] else 0f
        val pitch = if (haAudio) v[5] else 0f
        val armonicita = if (haAudio) v[6] else 0f
        // Saturates at 1 once v[14] reaches about 0.667.
        val movimento = if (haVideo) clampfnz(v[14]*1.5f) else 0f
        val contrasto = if (haVideo) v[15] else 0f

        // Peaks at 1 for pitch 0.45 and reaches 0 when pitch is 0.4 or more away from it.
        val tonogatto = clampfnz(1f - abs(pitch - 0.45f)*2.5f)
        val quiete = if (haAudio) (1f-movimento)*0.15f else (1f-movimento)*0.6f
        val silenzio = if (haAudio) (1f-clampfnz(rms*2f))*0.25f else 0.2f
        val pCalmo = quiete + silenzio
        val pFelice = armonicita*0.5f*tonogatto*(1f-movimento*0.5f) + 0.15f
        val pCurioso = armonicita*0.5f*(if (durata<0.08f) 1f else 0.3f)*(1f-movimento) + 0.15f
        val pGiocoso = movimento*0.6f*(1f-clampfnz(rms*2f)*0.5f)*(1f-contrasto*0.3f) + 0.1f
        val pAgitato = movimento*0.5f + 0.1f + 0.3f*rms*(1f-armonicita)
        val pRichiesta = armonicita*0.6f*clampfnz(durata*6f)*(1f-movimento*0.4f) + 0.1f
        val pSpaventato = (1f-armonicita)*0.5f*rms*centroide + 0.05f + contrasto*0.3f*rms

        val pt = floatArrayOf(pCalmo, pFelice, pCurioso, pGiocoso, pAgitato, pRichiesta, pSpaventato)

        // Normalizzazione a probabilita' somma uno.
        var sum = 0f
        for (s in 0 until 7) sum += max(pt[s], 0.001f)
        // The sum is taken over the floored values, so the output still sums to one. Every state
        // keeps at least 0.001/sum, so no probability is ever zero.
        for (s in 0 until 7) pt[s] = max(pt[s], 0.001f)/sum
        return pt
    }

    // ============================================================
    // CLASSIFICAZIONE
    // ============================================================
    // Ritorna una mappa (stato -> probabilita') ottenuta combinando prior
    // (peso 1 - lambda) e distribuzione k-NN (peso lambda), con
    // lambda = wtot/(wtot + 0.6) e wtot somma dei pesi dei vicini.
    //
    // Per ogni evento-vicino etichettato si accumula il suo peso
    // w = 1/(1+20*d^2) e si rinormalizza per la somma totale; lo
    // smorzamento +0.6 al denominatore di lambda impedisce che il k-NN
    // annulli del tutto il prior.
    fun classificafnz(v: FloatArray): Map<String, Float> {
        val pri = priorefnz(v)
        val ptot = LinkedHashMap<String, Float>()
        for (i in gloStati.indices) ptot[gloStati[i]] = pri[i]

        // Calcolo k-NN solo sugli eventi con etichetta effettiva non nulla
        val vicini = ArrayList<Pair<Float, String>>()  // (distanza, etichetta)
        for (e in Archivio.gloeventi) {
            val etichetta = Archivio.etichettaeffettivafnz(e) ?: continue
            val d = distanzafnz(v, e.vec)
            // Soglia di rilevanza: gli eventi a distanza >= 0.9 sono esclusi.
            if (d < 0.9f) vicini.add(Pair(d, etichetta))
        }
        // With no neighbour under the cutoff the result is the pure prior, which sums to one over
        // gloStati.
        if (vicini.isEmpty()) return ptot

        // Selezione top-k
        if (vicini.size > 1) vicini.sortBy { it.first }
        val topk = vicini.take(gloneivicini)

        val pknn = LinkedHashMap<String, Float>()
        var wtot = 0f
        for ((d, etichetta) in topk) {
            // d = 0 gives weight 1, d = 0.5 gives 1/6 ≈ 0.167, and d near 0.9 gives about 0.06.
            val wi = 1f / (1f + d*d*20f)
            pknn[etichetta] = (pknn[etichetta] ?: 0f) + wi
            wtot += wi
        }
        // Example: five neighbours at d = 0 give wtot = 5 and lambda = 5/5.6 ≈ 0.89. One neighbour
        // at d = 0.5 gives wtot ≈ 0.167 and lambda ≈ 0.22, so the prior still dominates.
        val lambda = wtot / (wtot + 0.6f)

        // Miscela prior + k-NN
        val ris = LinkedHashMap<String, Float>()
        val tutti = LinkedHashSet<String>(); tutti.addAll(ptot.keys); tutti.addAll(pknn.keys)
        for (chiave in tutti) {
            // A label outside gloStati gets a prior of 0.001. The mix then sums to slightly more
            // than one, by 0.001*(1-lambda) for each such label.
            val pp = ptot[chiave] ?: 0.001f
            val pkn = (pknn[chiave] ?: 0f) / wtot
            ris[chiave] = pp*(1f-lambda) + pkn*lambda
        }
        return ris
    }

    fun stimadavettorefnz(v: FloatArray, ts: Long, idevento: Long): Stima {
        val punteggi = classificafnz(v)
        // On equal scores maxByOrNull keeps the first entry, which follows gloStati order. The ""
        // and 0 fallbacks apply only to an empty map.
        val stato = punteggi.maxByOrNull { it.value }?.key ?: ""
        val conf = punteggi.maxByOrNull { it.value }?.value ?: 0f
        return Stima(punteggi, stato, conf, ts, idevento)
    }

    // ============================================================
    // REGISTRAZIONE EVENTO
    // ============================================================
    // Punto di ingresso per l'archiviazione di un evento osservato:
    //   1. costruisce il vettore 28-D fondendo i segnali disponibili
    //   2. calcola la stima
    //   3. salva l'evento nell'archivio
    //   4. scrive la stima su glostimacorrente
    //   5. notifica il modulo Risposta
    fun registraeventofnz(audio: FloatArray?, video: FloatArray?) {
        val ts = System.currentTimeMillis()
        val corpo = Riconoscimento.glosegnaliultimi?.takeIf { it.vistoviso }
        val v = costruiscivettorefnz(audio, video, ts, corpo)
        // The event's ts doubles as its id. A nonzero idevento marks the stima as tied to a saved
        // event.
        val stima = stimadavettorefnz(v, ts, ts)
        val fonti = fontifnz(audio, video, corpo)
        Archivio.aggiungieventofnz(Evento(ts, ts, v, stima.stato, stima.conf, null, false, -1, fonti))
        glostimacorrente = stima
        GestoreLog.scrivilogfnz("INFO","Sintesi","registraeventofnz","ok",fonti+" "+stima.stato)
        Risposta.valutadastimolofnz(ts)
    }

    // Costruisce la stringa "fonti" salvata in archivio (A = audio,
    // V = video, C = corpo); se nessuna fonte e' presente vale "V".
    fun fontifnz(audio: FloatArray?, video: FloatArray?, corpo: SegnaliCorpo?): String {
        var s = ""
        if (audio != null) s += "A"
        if (video != null) s += "V"
        if (corpo != null) s += "C"
        // An empty string is never stored, because an event with no source is recorded as "V".
        if (s.isEmpty()) s = "V"
        return s
    }

    // ============================================================
    // STIMA DA VIDEO (anche senza audio)
    // ============================================================
    // Aggiorna periodicamente la stima usando i soli canali video.
    // Regole:
    //   1. Nessuna media video negli ultimi 2.5s -> non aggiornare nulla
    //   2. Non aggiornare se la stima corrente e' legata a un evento ed e'
    //      ancora fresca (< 10s)
    //   3. Aggiorna glostimacorrente
    //   4. Se il movimento supera la soglia salva l'evento (max 1 ogni
    //      glointervallovideo per non saturare l'archivio)
    fun aggiornastimavideofnz() {
        val video = AnalisiVideo.mediarecentefnz(2500L) ?: return
        val ts  = System.currentTimeMillis()
        // This skips only when the current stima is both under 10 s old and tied to an event.
        // Video-only stime with idevento 0 are replaced on every call.
        if (ts - (glostimacorrente?.ts ?: 0L) < 10_000L && (glostimacorrente?.idevento ?: 0L) != 0L) return

        val corpo = Riconoscimento.glosegnaliultimi?.takeIf { it.vistoviso }

        val v  = costruiscivettorefnz(null, video, ts, corpo)
        val st = stimadavettorefnz(v, ts, 0L)

        glostimacorrente = st

        // This is the raw video value, without the 1.5 scaling applied in priorefnz.
        val movimento = video[0]
        // gloultimosalvataggiovideo starts at 0, so the first qualifying call always saves.
        if (movimento > 0.25f && ts - gloultimosalvataggiovideo > glointervallovideo) {
            gloultimosalvataggiovideo = ts
            val fonti = fontifnz(null, video, corpo)
            val evt = Evento(ts, ts, v, st.stato, st.conf, null, false, -1, fonti)
            Archivio.aggiungieventofnz(evt)
            // Tying the stima to the saved event makes rule 2 block video updates for the next 10
            // s.
            glostimacorrente = st.copy(idevento = ts)
        }
    }

    /**
     * NaN fails both comparisons and is returned unchanged.
     */
    fun clampfnz(x: Float): Float { if (x<0f) return 0f; if (x>1f) return 1f; return x }
}

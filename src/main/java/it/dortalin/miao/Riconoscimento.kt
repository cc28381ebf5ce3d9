package it.dortalin.miao

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import androidx.camera.core.ImageProxy
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.math.abs
import kotlin.math.sqrt

// Lettura del muso: il modello dei 48 punti (CatFLW) trova viso e punti in un frame, da cui si
// ricavano i segnali del corpo; tiene lo storico breve dei segnali per Risposta e Arruolamento.
object Riconoscimento {
    // Indici dei punti letti (x = punti[2i], y = punti[2i+1]).
    const val OCCHIOSXESTERNO = 0
    const val OCCHIOSXINTERNO = 1
    const val OCCHIOSXSOPRA = 2
    const val OCCHIOSXSOTTO = 3
    const val OCCHIODXESTERNO = 4
    const val OCCHIODXINTERNO = 5
    const val OCCHIODXSOPRA = 6
    const val OCCHIODXSOTTO = 7
    const val ORECCHIOSXPUNTA = 8
    const val ORECCHIODXPUNTA = 9
    const val NASO = 10

    /**
     * Stays false if loading throws, and then analizzabitmapfnz returns null for every frame.
     */
    @Volatile var glopronto = false
    // Ultimi segnali registrati, osservabili da Compose (la schermata di arruolamento li legge).
    var glosegnaliultimi by mutableStateOf<SegnaliCorpo?>(null)
    /**
     * Every access locks on this list object, so reassigning the var would split the lock between
     * two objects.
     */
    var glostorico = ArrayList<Pair<Long, SegnaliCorpo>>()
    var glodurata = 15_000L   // ms di storico tenuti, come AnalisiVideo

    fun inizializzafnz(ctx: Context) {
        try {
            glopronto = ModelloPuntiGatto.caricafnz(ctx)
        } catch (e: Exception) {
            GestoreLog.scrivilogfnz("ERRORE", "Riconoscimento", "inizializzafnz", "errore", e.javaClass.simpleName)
        }
    }

    // Conversione di CameraX, raddrizzata secondo la rotazione del frame.
    fun immaginedaproxyfnz(immagine: ImageProxy): Bitmap? = try {
        val bmp = immagine.toBitmap()
        val gradi = immagine.imageInfo.rotationDegrees
        // With no rotation the bitmap is returned as is. Otherwise createBitmap makes a rotated
        // copy, and 90 or 270 degrees swap width and height.
        if (gradi == 0) bmp
        else Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, Matrix().apply { postRotate(gradi.toFloat()) }, true)
    } catch (e: Exception) {
        GestoreLog.scrivilogfnz("ERRORE", "Riconoscimento", "immaginedaproxyfnz", "errore", e.javaClass.simpleName)
        null
    }

    fun analizzabitmapfnz(bmp: Bitmap): SegnaliCorpo? {
        if (!glopronto) return null
        // No detection gives null, so no SegnaliCorpo with vistoviso false is produced here.
        val r = ModelloPuntiGatto.rilevafnz(bmp) ?: return null
        val p = r.punti
        fun x(i: Int) = p[2 * i]
        fun y(i: Int) = p[2 * i + 1]
        fun distanza(a: Int, b: Int): Float { val dx = x(a) - x(b); val dy = y(a) - y(b); return sqrt(dx * dx + dy * dy) }
        // Apertura: distanza tra le palpebre su larghezza dell'occhio.
        fun apertura(esterno: Int, interno: Int, sopra: Int, sotto: Int): Float {
            val larghezza = distanza(esterno, interno)
            // An eye width of zero, as with coincident points, gives 0 instead of dividing by
            // zero.
            return if (larghezza > 0f) Sintesi.clampfnz(distanza(sopra, sotto) / larghezza) else 0f
        }
        val sx = apertura(OCCHIOSXESTERNO, OCCHIOSXINTERNO, OCCHIOSXSOPRA, OCCHIOSXSOTTO)
        val dx = apertura(OCCHIODXESTERNO, OCCHIODXINTERNO, OCCHIODXSOPRA, OCCHIODXSOTTO)
        // Orecchie: punte sopra la linea degli occhi, relative alla dimensione del viso.
        val lineaocchi = (y(OCCHIOSXESTERNO) + y(OCCHIOSXINTERNO) + y(OCCHIODXESTERNO) + y(OCCHIODXINTERNO)) / 4f
        val punte = (y(ORECCHIOSXPUNTA) + y(ORECCHIODXPUNTA)) / 2f
        // Face size is the longer of the two bbox sides, taken as bbox[2]-bbox[0] and
        // bbox[3]-bbox[1].
        val dimensione = maxOf(r.bbox[2] - r.bbox[0], r.bbox[3] - r.bbox[1])
        val orecchie = if (dimensione > 0f) Sintesi.clampfnz((lineaocchi - punte) / dimensione) else 0f
        // Simmetria: distanza naso-occhio a sinistra e a destra (uguali = frontale).
        val versosx = distanza(NASO, OCCHIOSXINTERNO)
        val versodx = distanza(NASO, OCCHIODXINTERNO)
        val somma = versosx + versodx
        // The result is between -1 and 1. Distances 30 and 50 give (50-30)/80 = 0.25, so
        // orientamento is 0.75.
        val imbardata = if (somma > 0f) (versodx - versosx) / somma else 0f
        return SegnaliCorpo(
            vistoviso = true, confidenza = r.confidenza,
            aperturaocchi = (sx + dx) / 2f, aperturaocchisx = sx, aperturaocchidx = dx,
            orecchiealtezza = orecchie, orientamento = 1f - abs(imbardata), imbardata = imbardata,
            bbox = r.bbox, punti = p
        )
    }

    fun registrafnz(segnali: SegnaliCorpo) {
        val adesso = System.currentTimeMillis()
        // Old entries are trimmed only on insert, so they stay until the next registrafnz.
        synchronized(glostorico) {
            glostorico.add(Pair(adesso, segnali))
            glostorico.removeAll { it.first < adesso - glodurata }
        }
        // Written outside the lock, after the history has been updated.
        glosegnaliultimi = segnali
    }

    // Segnali degli ultimi ms, dal piu' vecchio al piu' recente.
    fun finestrafnz(ms: Long): List<SegnaliCorpo> {
        val limite = System.currentTimeMillis() - ms
        // filter builds a new list inside the lock, so callers can iterate it without holding the
        // lock.
        synchronized(glostorico) { return glostorico.filter { it.first >= limite }.map { it.second } }
    }

    fun azzerastoricofnz() {
        synchronized(glostorico) { glostorico.clear() }
        glosegnaliultimi = null
    }

    // Forma dei punti senza posizione ne' scala: centrati sul baricentro e divisi per la loro
    // distanza media quadratica dal baricentro.
    fun descrittoreidentitafnz(punti: FloatArray): FloatArray {
        val n = punti.size / 2
        // Fewer than two values gives an empty descriptor. An odd trailing value is ignored here
        // and below.
        if (n == 0) return FloatArray(0)
        var cx = 0f; var cy = 0f
        for (i in 0 until n) { cx += punti[2 * i]; cy += punti[2 * i + 1] }
        cx /= n; cy /= n
        var s = 0f
        for (i in 0 until n) { val ax = punti[2 * i] - cx; val ay = punti[2 * i + 1] - cy; s += ax * ax + ay * ay }
        // Example: points (0,0) and (2,0) give centre (1,0), s = 2 and scala = 1, so the result is
        // [-1,0,1,0].
        val scala = sqrt(s / n)
        // If all points coincide, scala is 0 and every component becomes 0.
        return FloatArray(n * 2) { k -> if (scala > 0f) (punti[k] - if (k % 2 == 0) cx else cy) / scala else 0f }
    }
}

/*
 * Reduces camera frames to motion features and keeps a short timestamped history of them.
 * analizzaframefnz samples the luminance plane on a coarse grid at most every glointervallo ms and
 * compares it with the previous grid. From that it derives intensity, peak change, changed area,
 * motion centroid and centroid speed. Results go into glostorico, which is bounded and guarded by
 * its own lock, and mediarecentefnz averages them. A separately throttled path passes frames to
 * Riconoscimento. azzerafnz clears the frame and history state so the next frame only primes the
 * comparison.
 */
package it.dortalin.miao

import androidx.camera.core.ImageProxy
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.math.abs
import kotlin.math.sqrt

object AnalisiVideo {
    // griglia ridotta per confrontare i frame della telecamera
    var glocolonne = 32
    var glorighe = 24
    /**
     * Compared with the raw 0..255 difference, so a cell counts as changed only above 18 levels.
     */
    var glosogliamovimento = 18
    /**
     * Null means the next analysed frame is stored without producing features.
     */
    var gloprecedente: IntArray? = null
    var gloultimotempo = 0L
    var glointervallo = 250L   // analizza al max 4 volte al secondo

    // vettore di caratteristiche video:
    // 0:intensita_movimento 1:contrasto_max 2:area_cambiata 3:baricentro_x 4:baricentro_y 5:velocita_movimento
    // storico leggero per stimare la velocita del movimento
    var gloprecedentecx = 0.5f
    /**
     * Start at the centre and are kept when nothing changes, which makes the next speed 0.
     */
    var gloprecedentecy = 0.5f

    var glomovimento by mutableStateOf(0f)
    /**
     * At most 60 entries, oldest first; at four frames per second this covers about 15 seconds.
     */
    var glostorico = ArrayList<Pair<Long, FloatArray>>()
    var gloattiva by mutableStateOf(false)

    /**
     * The timestamp is updated before the try block, so a frame that throws still uses up its time
     * slot.
     */
    fun analizzaframefnz(immagine: ImageProxy) {
        val adesso = System.currentTimeMillis()
        if (adesso - gloultimotempo < glointervallo) return
        gloultimotempo = adesso
        try {
            val piano = immagine.planes[0]   // luminanza Y
            val buffer = piano.buffer
            val larghezza = immagine.width
            val altezza = immagine.height
            // Row and pixel strides account for padded rows; absolute get leaves the buffer
            // position untouched.
            val passoriga = piano.rowStride
            val passopixel = piano.pixelStride

            val griglia = IntArray(glocolonne * glorighe)
            for (r in 0 until glorighe) {
                for (c in 0 until glocolonne) {
                    // Nearest-sample subsampling: a width of 640 samples every 20th pixel.
                    val x = c * larghezza / glocolonne
                    val y = r * altezza / glorighe
                    val indice = y * passoriga + x * passopixel
                    griglia[r * glocolonne + c] = buffer.get(indice).toInt() and 0xFF
                }
            }
            val precedente = gloprecedente
            gloprecedente = griglia
            // The first frame after a reset only primes gloprecedente.
            if (precedente == null) return

            // confronta i frame: intensita, contrasto, area cambiata, baricentro del movimento
            var sommadiff = 0f
            var maxdiff = 0f
            var cambiati = 0
            var sommaxw = 0f
            var sommayw = 0f
            var totpeso = 0f
            for (r in 0 until glorighe) {
                for (c in 0 until glocolonne) {
                    val d = abs(griglia[r * glocolonne + c] - precedente[r * glocolonne + c])
                    val df = d / 255f
                    sommadiff += df
                    if (df > maxdiff) maxdiff = df
                    // Only changed cells contribute to the centroid, weighted by their normalized
                    // difference.
                    if (d > glosogliamovimento) {
                        cambiati++
                        sommaxw += c * df
                        sommayw += r * df
                        totpeso += df
                    }
                }
            }
            val tot = (glocolonne * glorighe).toFloat()
            val movimento = sommadiff / tot
            val areacambiata = cambiati / tot
            // Dividing by the grid size maps the centroid to 0..1 (at most 31/32 horizontally).
            val baricentrox = if (totpeso > 0f) (sommaxw / totpeso) / glocolonne else gloprecedentecx
            val baricentroy = if (totpeso > 0f) (sommayw / totpeso) / glorighe else gloprecedentecy
            // Euclidean step of the centroid in normalized units; after the ×4 scaling, a step of
            // a quarter frame saturates.
            val velocita = sqrt(
                ((baricentrox - gloprecedentecx) * (baricentrox - gloprecedentecx) +
                 (baricentroy - gloprecedentecy) * (baricentroy - gloprecedentecy)).toDouble()
            ).toFloat()
            gloprecedentecx = baricentrox
            gloprecedentecy = baricentroy

            val caratteristiche = floatArrayOf(
                AnalisiAudio.clampfnz(movimento * 6f),
                AnalisiAudio.clampfnz(maxdiff),
                AnalisiAudio.clampfnz(areacambiata * 3f),
                baricentrox,
                baricentroy,
                AnalisiAudio.clampfnz(velocita * 4f)
            )
            // Compose state written from the analysis thread.
            glomovimento = caratteristiche[0]
            synchronized(glostorico) {
                glostorico.add(Pair(adesso, caratteristiche))
                while (glostorico.size > 60) glostorico.removeAt(0)
            }
        } catch (e: Exception) {
            // Any failure skips the frame and logs only the exception class.
            GestoreLog.scrivilogfnz("ERRORE", "AnalisiVideo", "analizzaframefnz", "errore", e.javaClass.simpleName)
        }
    }

    // riconoscimento del corpo: registra solo se e' stato visto un volto
    var gloultimoriconoscimento = 0L
    var glointervalloriconoscimento = 700L   // analizzato al max ogni 0,7 s
    var gloriconoscimentoincorso = false

    /**
     * The in-progress flag blocks overlapping runs and is cleared in finally, including the early
     * return when no bitmap is produced.
     */
    fun analizzariconoscimentofnz(immagine: ImageProxy) {
        if (!Riconoscimento.glopronto || gloriconoscimentoincorso) return
        val adesso = System.currentTimeMillis()
        if (adesso - gloultimoriconoscimento < glointervalloriconoscimento) return
        gloultimoriconoscimento = adesso
        gloriconoscimentoincorso = true
        try {
            val bmp = Riconoscimento.immaginedaproxyfnz(immagine) ?: return
            val corpo = Riconoscimento.analizzabitmapfnz(bmp)
            // The bitmap is released right after analysis because it is not kept.
            bmp.recycle()
            // registra solo se e' stato visto un volto
            if (corpo != null && corpo.vistoviso) Riconoscimento.registrafnz(corpo)
        } catch (e: Exception) {
            GestoreLog.scrivilogfnz("ERRORE", "AnalisiVideo", "analizzariconoscimentofnz", "errore", e.javaClass.simpleName)
        } finally {
            gloriconoscimentoincorso = false
        }
    }

    // contesto a breve finestra: media le caratteristiche video recenti
    fun mediarecentefnz(millisecondi: Long): FloatArray? {
        // Entries stamped at or after this instant are included.
        val limite = System.currentTimeMillis() - millisecondi
        val somma = FloatArray(6)
        var quanti = 0
        synchronized(glostorico) {
            for ((t, f) in glostorico) {
                if (t >= limite) {
                    for (i in 0 until 6) somma[i] += f[i]
                    quanti++
                }
            }
        }
        // Null when no entry is recent enough, so callers can tell that there is no data apart
        // from zero motion.
        if (quanti == 0) return null
        for (i in 0 until 6) somma[i] /= quanti.toFloat()
        return somma
    }

    /**
     * The centroid and the frame throttle timestamp are not reset here.
     */
    fun azzerafnz() {
        gloprecedente = null
        glomovimento = 0f
        synchronized(glostorico) { glostorico.clear() }
        gloultimoriconoscimento = 0L
        Riconoscimento.azzerastoricofnz()
    }
}

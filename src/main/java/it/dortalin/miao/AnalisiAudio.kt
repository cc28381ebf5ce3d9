/*
 * Turns a buffer of 16-bit PCM samples into a 14-value feature vector scaled to 0..1. Level, peak,
 * duration and zero-crossing rate come from a single pass over the whole buffer. The spectrum is
 * the average magnitude of Hann-windowed frames that overlap by half, each transformed in place by
 * fftfnz; it yields the centroid and the share of energy in each band. Pitch comes from
 * autocorrelation on the frame with the most energy. The shared fields set the sample rate and
 * window size, and clampfnz is also used by AnalisiVideo.
 */
package it.dortalin.miao

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

object AnalisiAudio {
    /**
     * Converts durations, bin spacing and lags to Hz, so it must match the capture rate.
     */
    var glofrequenza = 16000
    /**
     * Must be a power of two, because fftfnz only handles such lengths; with 16000 Hz it gives
     * 15.625 Hz per bin.
     */
    var glofinestra = 1024
    var glopigreco = 3.14159265358979

    // bande di frequenza (Hz) per il raggruppamento dell'energia spettrale
    var globande = intArrayOf(0, 300, 600, 1000, 1500, 2500, 4000, 8000)

    /**
     * Iterative radix-2 FFT that overwrites both arrays with the unnormalized spectrum; they must
     * have equal power-of-two length.
     */
    fun fftfnz(re: DoubleArray, im: DoubleArray) {
        val n = re.size
        var j = 0
        // Builds the bit-reversed index j incrementally; swapping only when indice < j moves each
        // pair once.
        for (indice in 1 until n) {
            var bit = n shr 1
            while ((j and bit) != 0) { j = j xor bit; bit = bit shr 1 }
            j = j xor bit
            if (indice < j) {
                val tr = re[indice]; re[indice] = re[j]; re[j] = tr
                val ti = im[indice]; im[indice] = im[j]; im[j] = ti
            }
        }
        // Butterfly stages of size 2, 4, ... n; the twiddle factor is advanced by complex
        // multiplication with wlen instead of calling cos/sin per step.
        var len = 2
        while (len <= n) {
            val ang = -2.0 * glopigreco / len
            val wlenR = cos(ang)
            val wlenI = sin(ang)
            var i = 0
            while (i < n) {
                var wr = 1.0; var wi = 0.0
                val meta = len / 2
                for (k in 0 until meta) {
                    val ar = re[i + k]; val ai = im[i + k]
                    val br = re[i + k + meta]; val bi = im[i + k + meta]
                    val vr = br * wr - bi * wi; val vi = br * wi + bi * wr
                    re[i + k] = ar + vr; im[i + k] = ai + vi
                    re[i + k + meta] = ar - vr; im[i + k + meta] = ai - vi
                    val nwr = wr * wlenR - wi * wlenI
                    wi = wi * wlenR + wr * wlenI
                    wr = nwr
                }
                i += len
            }
            len = len shl 1
        }
    }

    /**
     * Returns all zeros when the buffer is shorter than one window.
     */
    fun caratteristichefnz(campioni: ShortArray): FloatArray {
        // 0:rms 1:picco 2:durata 3:densita 4:centroide 5:pitch 6:armonicita 7..13:bande
        val caratteristiche = FloatArray(14)
        val lunghezza = campioni.size
        if (lunghezza < glofinestra) return caratteristiche

        // statistiche temporali su tutto il buffer
        var somma = 0.0
        var picco = 0f
        var attraversamenti = 0
        for (k in 0 until lunghezza) {
            val v = campioni[k] / 32768f
            somma += (v * v)
            if (abs(v) > picco) picco = abs(v)
            // A crossing is a sign change, with zero counted as positive.
            if (k > 0 && (campioni[k] >= 0) != (campioni[k - 1] >= 0)) attraversamenti++
        }
        val rms = sqrt(somma / lunghezza).toFloat()
        val durata = lunghezza.toFloat() / glofrequenza
        val densita = attraversamenti.toFloat() / lunghezza

        // spettro medio su piu finestre
        val meta = glofinestra / 2
        val spettro = DoubleArray(meta)
        var finestre = 0
        var pos = 0
        // finestra con energia massima, per stimare il pitch
        var bestpos = 0; var bestenere = -1.0
        // Hop is half a window: 2048 samples give frames at 0, 512 and 1024.
        while (pos + glofinestra <= lunghezza) {
            val re = DoubleArray(glofinestra)
            val im = DoubleArray(glofinestra)
            var enere = 0.0
            for (k in 0 until glofinestra) {
                // Hann weight is applied to the FFT input only; enere uses raw samples and feeds
                // the pitch normalization.
                val w = 0.5 - 0.5 * cos(2.0 * glopigreco * k / (glofinestra - 1))
                val c = campioni[pos + k] / 32768.0
                re[k] = w * c
                enere += c * c
            }
            // Strict comparison keeps the earliest frame among equal energies.
            if (enere > bestenere) { bestenere = enere; bestpos = pos }
            fftfnz(re, im)
            for (k in 0 until meta) {
                val m = sqrt(re[k] * re[k] + im[k] * im[k])
                spettro[k] += m
            }
            finestre++
            pos += glofinestra / 2
        }
        if (finestre == 0) return caratteristiche
        for (k in 0 until meta) spettro[k] /= finestre

        // centroide spettrale
        val binHz = glofrequenza / glofinestra.toDouble()
        var numCentroide = 0.0; var denCentroide = 0.0
        val energieBande = DoubleArray(7)
        // Starts at 1 to skip the DC bin; the last bin used is meta-1, just under 8000 Hz by
        // default.
        for (k in 1 until meta) {
            val f = k * binHz
            val m = spettro[k]
            denCentroide += m
            numCentroide += m * f
            // Bands are half-open [lower, upper), so a bin on an edge goes to the higher band.
            for (b in 0 until energieBande.size) {
                if (f >= globande[b] && f < globande[b + 1]) {
                    energieBande[b] += spettro[k]; break
                }
            }
        }
        val centroide = if (denCentroide > 0) (numCentroide / denCentroide).toFloat() else 0f

        // pitch tramite autocorrelazione sulla finestra piu energica
        val fmin = glofrequenza / 1000      // 16 campioni -> 1000 Hz
        val fmax = glofrequenza / 150       // 106 campioni -> 150 Hz
        var migliorelag = 0
        var miglioreval = 0.0
        if (bestenere > 0.0) {
            // Lags 16..106 by default; bestpos+k+lag stays inside the chosen window.
            for (lag in fmin..fmax) {
                var corr = 0.0
                val lim = glofinestra - lag
                for (k in 0 until lim) {
                    val a = campioni[bestpos + k] / 32768.0
                    val b2 = campioni[bestpos + k + lag] / 32768.0
                    corr += a * b2
                }
                // Dividing by the window's zero-lag energy makes 1.0 the maximum for a perfect
                // match; larger lags sum fewer terms.
                corr /= bestenere
                if (corr > miglioreval) { miglioreval = corr; migliorelag = lag }
            }
        }
        // A best lag of 40 gives 400 Hz; below 0.3 pitch is 0 while armonicita still keeps the
        // value.
        val pitchHz = if (migliorelag > 0 && miglioreval > 0.3) glofrequenza.toFloat() / migliorelag else 0f
        val armonicita = miglioreval.toFloat()

        // normalizzazione verso intervallo 0..1
        caratteristiche[0] = clampfnz(rms * 5f)
        caratteristiche[1] = clampfnz(picco)
        caratteristiche[2] = clampfnz(durata / 4f)
        caratteristiche[3] = clampfnz(densita * 4f)
        caratteristiche[4] = clampfnz(centroide / 4000f)
        caratteristiche[5] = clampfnz(pitchHz / 1000f)
        caratteristiche[6] = clampfnz(armonicita)
        val totaleB = energieBande.sum()
        for (b in 0 until energieBande.size) {
            // Band shares sum to 1 whenever any energy was found.
            caratteristiche[7 + b] = if (totaleB > 0) (energieBande[b] / totaleB).toFloat() else 0f
        }
        return caratteristiche
    }

    /**
     * NaN fails both tests and is returned unchanged.
     */
    fun clampfnz(v: Float): Float = if (v < 0f) 0f else if (v > 1f) 1f else v
}

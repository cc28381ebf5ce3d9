// STAND-IN for the cat face model, Cat Facial Landmarks (CatFLW, 48 landmarks): its weights can't
// be had here and no served package reads cat faces. It is not a detector. It finds the landmarks
// by a plain colour rule, so that a synthetic camera frame drives the app's real code:
//   landmark i (0..47) is the mean position of the pixels of colour rgb(255, 4*i, 0);
//   no such pixels for any landmark: no face (null);
//   a landmark whose colour is absent sits at the centre of the ones found;
//   the face box is the box around the landmarks found; the confidence is the share found.
package it.dortalin.miao

import android.content.Context
import android.graphics.Bitmap

object ModelloPuntiGatto {
    const val PUNTI = 48

    class Rilevamento(val bbox: FloatArray, val punti: FloatArray, val confidenza: Float)

    // The real model would load its weights here; the stand-in has none to load.
    fun caricafnz(contesto: Context): Boolean = true

    fun rilevafnz(bmp: Bitmap): Rilevamento? {
        val w = bmp.width
        val h = bmp.height
        val pixel = IntArray(w * h)
        bmp.getPixels(pixel, 0, w, 0, 0, w, h)
        val sommax = FloatArray(PUNTI)
        val sommay = FloatArray(PUNTI)
        val quanti = IntArray(PUNTI)
        for (y in 0 until h) for (x in 0 until w) {
            val c = pixel[y * w + x]
            val r = (c shr 16) and 0xFF
            val g = (c shr 8) and 0xFF
            val b = c and 0xFF
            if (r != 255 || b != 0 || g % 4 != 0 || g / 4 >= PUNTI) continue
            val i = g / 4
            sommax[i] += x.toFloat()
            sommay[i] += y.toFloat()
            quanti[i]++
        }
        val trovati = (0 until PUNTI).filter { quanti[it] > 0 }
        if (trovati.isEmpty()) return null
        val xs = trovati.map { sommax[it] / quanti[it] }
        val ys = trovati.map { sommay[it] / quanti[it] }
        val cx = xs.average().toFloat()
        val cy = ys.average().toFloat()
        val punti = FloatArray(PUNTI * 2)
        for (i in 0 until PUNTI) {
            punti[2 * i] = if (quanti[i] > 0) sommax[i] / quanti[i] else cx
            punti[2 * i + 1] = if (quanti[i] > 0) sommay[i] / quanti[i] else cy
        }
        val bbox = floatArrayOf(xs.min(), ys.min(), xs.max(), ys.max())
        return Rilevamento(bbox, punti, trovati.size.toFloat() / PUNTI)
    }
}

/*
 * Checks Riconoscimento, which reads face signals from bitmaps, and the code they feed: Sintesi
 * event vectors, the Risposta shown after a slow blink, enrolment in Arruolamento, the timed
 * history and the identity descriptor. The class runs in native graphics mode so bitmaps are drawn
 * and read as on a device, and prima waits until Riconoscimento reports glopronto before any test
 * goes on. A face is shown with mostrafnz(visofnz(...)), and suono gives the audio features of a
 * 600 Hz tone, so events can be registered without a microphone.
 */
package it.dortalin.miao

import android.Manifest
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TELEFONO)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RiconoscimentoTest {
    @get:Rule val regola = createEmptyComposeRule()

    @Before fun prima() {
        azzeraappfnz()
        // Tests touch face analysis at once, so they start only after Riconoscimento has set
        // glopronto.
        attendifnz { Riconoscimento.glopronto }
    }

    private fun suono() = AnalisiAudio.caratteristichefnz(tonofnz(600.0, 8000, 8000))

    @Test fun isegnalidelcorpoentranonelvettoredellasintesi() {
        // The face shown here with 0.6 is what vec[24] then reads, and the body flag at index 27
        // is set because a face was seen.
        mostrafnz(visofnz(0.6f))
        Sintesi.registraeventofnz(suono(), null)
        val evento = Archivio.gloeventi.single()
        assertEquals("AC", evento.fonti)
        assertEquals(0.6f, evento.vec[24], 0.01f)
        assertEquals(35f / 60f, evento.vec[25], 0.01f)
        assertEquals(1f, evento.vec[26], 0.01f)
        assertEquals(1f, evento.vec[27], 0f)
    }

    @Test fun unlampeggiolentodafiduciaelacorrezionevainarchivio() {
        avviafnz(Manifest.permission.RECORD_AUDIO)
        // Eye opening 0.6, then 0.1, then 0.6 again is the sequence the next asserts treat as a
        // slow blink.
        for (a in listOf(0.6f, 0.1f, 0.6f)) mostrafnz(visofnz(a))
        Sintesi.registraeventofnz(suono(), null)
        // This attendifnz also receives the compose rule, so the UI can update while the response
        // is awaited.
        attendifnz(regola) { Risposta.glocorrente != null }
        assertTrue(Risposta.glocorrente!!.slowblink)
        regola.onNodeWithText("Fiducia  (occhi socchiusi)").assertExists()
        regola.onNodeWithText("Correggi risposta").performScrollTo().performClick()
        // Requiring a click action picks the option button "Attento" rather than any other node
        // with that text.
        regola.onNode(hasText("Attento") and hasClickAction()).performClick()
        // The correction is stored as a second event with fonti "RC" and label "Attento", not as a
        // change to the first event.
        attendifnz(regola) { Archivio.gloeventi.size == 2 }
        val correzione = Archivio.gloeventi.last()
        assertEquals("RC", correzione.fonti)
        assertEquals("Attento", correzione.etichetta)
    }

    @Test fun larruolamentocontasoloconilvisoesalvamedianeeidentita() {
        avviafnz(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        regola.onNodeWithText("Alcuni permessi", substring = true).performClick()
        regola.onNodeWithText("Il mio gatto").performClick()
        regola.onNodeWithText("Conosci il tuo gatto").performScrollTo().performClick()
        regola.onNodeWithText("Cattura lettura").performClick()
        // A capture with no face is refused with a message, and the count stays at 0 of 3.
        regola.onNodeWithText("Non vedo bene", substring = true).assertExists()
        regola.onNodeWithText("Ho capito").performClick()
        regola.onNodeWithText("Letture catturate: 0 / 3").assertExists()
        for (a in listOf(0.5f, 0.7f, 0.6f)) {
            mostrafnz(visofnz(a))
            regola.onNodeWithText("Viso rilevato: puoi catturare.").assertExists()
            regola.onNodeWithText("Cattura lettura").performClick()
        }
        regola.onNodeWithText("Fatto!", substring = true).assertExists()
        regola.onNodeWithText("Ho capito").performClick()
        // The median of 0.5, 0.7 and 0.6 is 0.6; the stored identity descriptor has 96 values.
        assertEquals(0.6f, Arruolamento.baseocchifnz(), 0.01f)
        assertEquals(96, Arruolamento.identitafnz()!!.size)
        regola.onNodeWithText("Cancella arruolamento").performScrollTo().performClick()
        assertFalse(Arruolamento.arruolatofnz())
    }

    @Test fun lettura() {
        // side-on: the nose nearer the right eye turns the head, and the ears lie low
        val lato = Riconoscimento.analizzabitmapfnz(visofnz(0.6f, orecchiey = 45, naso = 8).toBitmap())!!
        assertTrue(lato.orientamento < 0.8f)
        assertTrue(lato.imbardata < 0f)
        assertEquals(5f / 60f, lato.orecchiealtezza, 0.01f)
        assertEquals(11f / 48f, lato.confidenza, 0.001f)
        // no landmark colour: no face
        assertNull(Riconoscimento.analizzabitmapfnz(android.graphics.Bitmap.createBitmap(20, 20, android.graphics.Bitmap.Config.ARGB_8888)))
    }

    @Test fun storicoedescrittore() {
        Riconoscimento.registrafnz(SegnaliCorpo(vistoviso = true, aperturaocchi = 0.1f))
        Riconoscimento.registrafnz(SegnaliCorpo(vistoviso = true, aperturaocchi = 0.2f))
        // finestrafnz(1000) keeps only the entries whose time is within the window; setting the
        // first time to 0 puts it far outside.
        assertEquals(listOf(0.1f, 0.2f), Riconoscimento.finestrafnz(1000).map { it.aperturaocchi })
        Riconoscimento.glostorico[0] = Pair(0L, Riconoscimento.glostorico[0].second)
        assertEquals(listOf(0.2f), Riconoscimento.finestrafnz(1000).map { it.aperturaocchi })
        // Clearing empties the history and also resets glosegnaliultimi to null.
        Riconoscimento.azzerastoricofnz()
        assertTrue(Riconoscimento.finestrafnz(1000).isEmpty())
        assertNull(Riconoscimento.glosegnaliultimi)
        // the same layout moved and scaled has the same descriptor
        val punti = floatArrayOf(0f, 0f, 4f, 0f, 1f, 3f)
        // Each point is scaled by 2.5 and shifted by 10, so equal descriptors show they ignore
        // position and size.
        val altri = FloatArray(6) { 10f + punti[it] * 2.5f }
        val a = Riconoscimento.descrittoreidentitafnz(punti)
        val b = Riconoscimento.descrittoreidentitafnz(altri)
        for (i in a.indices) assertEquals(a[i], b[i], 1e-5f)
    }
}

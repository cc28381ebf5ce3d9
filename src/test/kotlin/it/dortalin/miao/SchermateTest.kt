/*
 * Compose UI tests of the screens reached from the main screen: correcting an event with a chosen
 * or typed label, counting the history by period, the manual's chapters, and the logo link with
 * the back path. Data is placed through Sintesi or Archivio before avviafnz launches MainActivity,
 * so each screen reads it when first shown. tocca scrolls before clicking, since the buttons may
 * lie below the visible part of a screen.
 */
package it.dortalin.miao

import android.Manifest
import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SchermateTest {
    @get:Rule val regola = createEmptyComposeRule()

    @Before fun prima() = azzeraappfnz()

    private fun tocca(testo: String) = regola.onNodeWithText(testo).performScrollTo().performClick()

    @Test fun correggereriassegnaleventoealtrorifiutaleetichettesbagliate() {
        // The single event is registered before launch so the main screen opens with an estimate
        // to correct.
        Sintesi.registraeventofnz(AnalisiAudio.caratteristichefnz(tonofnz(600.0, 8000, 8000)), null)
        avviafnz(Manifest.permission.RECORD_AUDIO)
        tocca("Correggi")
        // Choosing "Giocoso" must set both the stored label of the event and the current estimate
        // shown.
        regola.onNode(hasText("Giocoso") and hasClickAction()).performClick()
        assertEquals("Giocoso", Archivio.gloeventi.single().etichetta)
        assertEquals("Giocoso", Sintesi.glostimacorrente?.stato)
        tocca("Correggi")
        tocca("Altro...")
        tocca("Usa questa etichetta")
        // An empty label is refused, and so is "pappa!", whose "!" is neither a letter, a digit
        // nor a space; the label stays "Giocoso".
        regola.onNodeWithText("Scrivi almeno un carattere.").assertExists()
        regola.onNodeWithText("Cosa vuole?").performTextReplacement("pappa!")
        tocca("Usa questa etichetta")
        regola.onNodeWithText("Usa solo lettere, numeri e spazi.").assertExists()
        assertEquals("Giocoso", Archivio.gloeventi.single().etichetta)
    }

    @Test fun lostoricocontaglistatiperperiodo() {
        val ora = System.currentTimeMillis()
        // Events at now, 3 days ago and 30 days ago, with an empty group list, so the periods
        // below can be told apart by count.
        Archivio.sostituiscigruppifnz(emptyList(), listOf(
            Evento(id = 1, ts = ora, stato = "Calmo"),
            Evento(id = 2, ts = ora - 3 * 86_400_000L, stato = "Felice"),
            Evento(id = 3, ts = ora - 30 * 86_400_000L, stato = "Calmo", etichetta = "Agitato")
        ))
        avviafnz(Manifest.permission.RECORD_AUDIO)
        tocca("Storico")
        // The starting period counts the events of now and 3 days ago, but not the one of 30 days
        // ago; neither of those two has a label.
        regola.onNodeWithText("Eventi nel periodo: 2 (di cui 2 con solo lo stato stimato)").assertExists()
        regola.onNodeWithText("Oggi").performClick()
        regola.onNodeWithText("Calmo: 1").assertExists()
        regola.onNodeWithText("Felice: 1").assertDoesNotExist()
        regola.onNodeWithText("Tutto").performClick()
        // "Tutto" adds the event of 30 days ago, and it is counted under its label "Agitato".
        regola.onNodeWithText("Eventi nel periodo: 3 (di cui 2 con solo lo stato stimato)").assertExists()
        regola.onNodeWithText("Agitato: 1").assertExists()
    }

    @Test fun nelmanualeuncapitoloapertochiudeglialtri() {
        avviafnz(Manifest.permission.RECORD_AUDIO)
        regola.onNodeWithText("?").performClick()
        tocca("Ascolto")
        regola.onNodeWithText("Tocca \"Avvia ascolto\"", substring = true).assertExists()
        // Opening "Camera" must hide the text of "Ascolto", so at most one chapter is open at a
        // time.
        tocca("Camera")
        regola.onNodeWithText("Tocca \"Avvia ascolto\"", substring = true).assertDoesNotExist()
        regola.onNodeWithText("Con \"Accendi camera\"", substring = true).assertExists()
    }

    @Test fun illogoapreilsitoeindietrotornaallaprincipale() {
        val scenario = avviafnz(Manifest.permission.RECORD_AUDIO)
        regola.onNodeWithContentDescription("Logo").performClick()
        val sito = shadowOf(appfnz()).nextStartedActivity
        // The logo starts a view intent whose data is exactly Versione.glositoweb.
        assertEquals(Intent.ACTION_VIEW, sito.action)
        assertEquals(Versione.glositoweb, sito.dataString)
        tocca("Storico")
        regola.onNodeWithText("Storico degli stati").assertExists()
        // Back from the history must land on the main screen, shown by "Camera spenta".
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        regola.onNodeWithText("Camera spenta").assertExists()
    }
}

/*
 * Robolectric Compose tests of the archive screen. Each test starts from azzeraappfnz, seeds
 * Archivio directly, opens the app with RECORD_AUDIO and taps the Archivio tab. Each then checks
 * both the labels shown and the archive's lists.
 */
package it.dortalin.miao

import android.Manifest
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TELEFONO)
class ArchivioSchermataTest {
    @get:Rule val regola = createEmptyComposeRule()

    @Before fun prima() = azzeraappfnz()

    // An audio event whose 14 audio values are all x.
    private fun evento(id: Long, x: Float) = Evento(id = id, ts = id,
        vec = FloatArray(Sintesi.glodimensioni) { if (it < 14) x else if (it == 20) 1f else 0f }, stato = "Calmo")

    /**
     * RECORD_AUDIO is passed to avviafnz before the tab is tapped.
     */
    private fun apriarchivio() {
        avviafnz(Manifest.permission.RECORD_AUDIO)
        regola.onNodeWithText("Archivio").performClick()
    }

    /**
     * Audio values 0.3 and 0.31 fall into one group of two. Giving it a meaning labels both
     * events, leaves no pending group, and makes a new 0.3 vector estimate as Felice.
     */
    @Test fun ungruppodieventisimilisietichettaeguidalestime() {
        Archivio.aggiungieventofnz(evento(1_000, 0.3f))
        Archivio.aggiungieventofnz(evento(2_000, 0.31f))
        apriarchivio()
        regola.onNodeWithText("Gruppo 1 - 2 eventi").assertExists()
        regola.onNodeWithText("Ultimo: " + formatadatafnz(2_000)).assertExists()
        regola.onNodeWithText("Dividi").assertDoesNotExist()
        regola.onNodeWithText("Dai un significato").performClick()
        regola.onNodeWithText("Felice").performClick()
        regola.onAllNodesWithText("Significato: Felice").assertCountEquals(2)
        regola.onNodeWithText("Nessun gruppo in attesa", substring = true).assertExists()
        assertEquals("Felice", Sintesi.stimadavettorefnz(evento(3_000, 0.3f).vec, 3_000, 0).stato)
    }

    @Test fun ungrupposparsosidivide() {
        // Three events at 0.2 and three at 0.56 sit under a centroid of 0.38, their mean ((0.2 +
        // 0.56) / 2), so the group is wide enough for Dividi to appear.
        val membri = (1..6L).map { evento(it * 1_000, if (it <= 3) 0.2f else 0.56f).copy(gruppo = 1) }
        Archivio.sostituiscigruppifnz(listOf(Gruppo(1, evento(0, 0.38f).vec, 6)), membri)
        apriarchivio()
        regola.onNodeWithText("Dividi").performClick()
        // The split must give two groups of three, with ids 1 and 2 across the events.
        assertEquals(listOf(3, 3), Archivio.glogruppi.map { it.n })
        assertEquals(setOf(1, 2), Archivio.gloeventi.map { it.gruppo }.toSet())
    }

    /**
     * Values 0.1 and 0.9 stay apart, so each event is labelled on its own card.
     */
    @Test fun toccareuneventonefissailsignificatoononso() {
        Archivio.aggiungieventofnz(evento(1_000, 0.1f))
        Archivio.aggiungieventofnz(evento(2_000, 0.9f))
        apriarchivio()
        regola.onAllNodesWithText("Da confermare")[0].performClick()
        regola.onNodeWithText("Curioso").performClick()
        regola.onNodeWithText("Significato: Curioso").assertExists()
        // After the first label only one "Da confermare" node is left, so the single-node lookup
        // works.
        regola.onNodeWithText("Da confermare").performClick()
        regola.onNodeWithText("Non so").performClick()
        regola.onNodeWithText("Non so - in attesa").assertExists()
        // Sorting newest first expects the first card tapped to be the event at ts 2000, and "Non
        // so" leaves its label null.
        assertEquals(listOf("Curioso", null), Archivio.gloeventi.sortedByDescending { it.ts }.map { it.etichetta })
    }
}

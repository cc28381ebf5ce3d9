/*
 * Tests the listening service and the video path under Robolectric. A fake AudioRecord source
 * feeds samples, and the service is built from the intent the Avvia button started. The test then
 * waits until Archivio holds the resulting event. Further tests check that the service stops
 * itself without the permission or when a read throws. The last two check that video frames above
 * the motion threshold create an event, while frames below it give only an estimate.
 */
package it.dortalin.miao

import android.Manifest
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TELEFONO)
class AscoltoTest {
    @get:Rule val regola = createEmptyComposeRule()

    @Before fun prima() = azzeraappfnz()

    @After fun dopo() = ShadowAudioRecord.clearSource()

    @Test fun unsuonofortesuunfondoquietodiventauneventoeunastima() {
        // the microphone: quiet background, then one second of a 600 Hz tone, then quiet again
        val tono = tonofnz(600.0, 8000, 16000)
        var letti = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(dati: ShortArray, inizio: Int, quanti: Int, bloccante: Boolean): Int {
                // Reads are counted in blocks of 1600 samples, and blocks 20 to 29 (samples 32 000
                // to 47 999) play the tone.
                val forte = letti / 1600 in 20 until 30
                // Quiet samples cycle through -3..3, and the tone is indexed modulo its 16000
                // samples.
                for (k in 0 until quanti) dati[inizio + k] = if (forte) tono[(letti + k) % 16000] else (k % 7 - 3).toShort()
                letti += quanti
                if (!forte) Thread.sleep(2)
                return quanti
            }
        })
        avviafnz(Manifest.permission.RECORD_AUDIO)
        regola.onNodeWithText("Avvia ascolto").performClick()
        // The intent the button started is used to build and start the service, as the system
        // would.
        val servizio = Robolectric.buildService(ServizioAscolto::class.java, shadowOf(appfnz()).nextStartedService)
            .create().startCommand(0, 1)
        // Waits for an event and for more than 60 blocks (96 000 samples), well past the tone's
        // end at block 30.
        attendifnz(regola) { Archivio.gloeventi.isNotEmpty() && letti > 60 * 1600 }
        regola.onNodeWithText("Ferma ascolto").assertExists()
        regola.onNodeWithText("Sicurezza", substring = true).assertExists()
        servizio.destroy()
        // single() fails if the tone produced no event or more than one.
        val evento = Archivio.gloeventi.single()
        assertEquals("A", evento.fonti)
        assertEquals(evento.gruppo, Archivio.glogruppi.single().id)
        assertEquals(evento.stato, Sintesi.glostimacorrente?.stato)
    }

    @Test fun senzapermessoilserviziosiferma() {
        // azzeraappfnz grants nothing, so starting without RECORD_AUDIO must make the service stop
        // itself and leave glostato false.
        val servizio = Robolectric.buildService(ServizioAscolto::class.java).create().startCommand(0, 1).get()
        assertTrue(shadowOf(servizio).isStoppedBySelf)
        assertFalse(ServizioAscolto.glostato)
    }

    @Test fun unmicrofonoinerrorefermailservizio() {
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(dati: ShortArray, inizio: Int, quanti: Int, bloccante: Boolean): Int =
                throw IllegalStateException("microfono perso")
        })
        shadowOf(appfnz()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val servizio = Robolectric.buildService(ServizioAscolto::class.java).create().startCommand(0, 1).get()
        // The read exception must end in stopSelf, checked by polling without the compose rule.
        attendifnz { shadowOf(servizio).isStoppedBySelf }
    }

    @Test fun unamacchiachesimuovedacaratteristicheeunevento() {
        AnalisiVideo.analizzaframefnz(lumafnz(0, 16))
        AnalisiVideo.gloultimotempo = 0L
        AnalisiVideo.analizzaframefnz(lumafnz(8, 24))
        // Averages the frames of the last 2500 ms, and `!!` requires that at least one frame was
        // kept.
        val video = AnalisiVideo.mediarecentefnz(2500L)!!
        assertEquals(1f, video[0], 0f)
        assertEquals(0.75f, video[2], 0.01f)
        assertTrue(video[5] > 0f)
        Sintesi.aggiornastimavideofnz()
        assertNotNull(Sintesi.glostimacorrente)
        assertEquals("V", Archivio.gloeventi.single().fonti)
        // Motion above the threshold stores one event with source "V", and the current estimate
        // points to its id.
        assertEquals(Archivio.gloeventi.single().id, Sintesi.glostimacorrente!!.idevento)
    }

    @Test fun unmovimentosottolasogliadasolounastima() {
        AnalisiVideo.analizzaframefnz(lumafnz(0, 2))
        AnalisiVideo.gloultimotempo = 0L
        AnalisiVideo.analizzaframefnz(lumafnz(0, 4))
        assertTrue(AnalisiVideo.mediarecentefnz(2500L)!![0] < 0.25f)
        Sintesi.aggiornastimavideofnz()
        // An idevento of 0 means the estimate is linked to no stored event.
        assertEquals(0L, Sintesi.glostimacorrente!!.idevento)
        assertTrue(Archivio.gloeventi.isEmpty())
    }
}

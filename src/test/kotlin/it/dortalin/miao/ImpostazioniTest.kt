/*
 * Drives the settings screen of MainActivity with Compose UI tests under Robolectric and checks
 * that each action reaches stored state: listening values and the cat's name in Cfg, the photo
 * file of FotoGatto, backup export and restore through Backup and Archivio, clearing the archive,
 * and the long press that controls GestoreLog. Before every test, prima calls azzeraappfnz,
 * launches the activity through avviafnz with the audio and camera permissions, and taps the
 * "Alcuni permessi" notice, so each test starts from the screen that notice opens. gruppo then
 * opens a section by its title. rispondi plays the part of the outside app by delivering a result
 * to the activity's pending launch.
 */
package it.dortalin.miao

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TELEFONO)
class ImpostazioniTest {
    /**
     * An empty compose rule launches nothing itself; it attaches to whatever activity the scenario
     * started in prima.
     */
    @get:Rule val regola = createEmptyComposeRule()
    /**
     * Set in prima and read by rispondi and the back presses, so it must not be touched before
     * prima has run.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before fun prima() {
        azzeraappfnz()
        scenario = avviafnz(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        // The section titles that gruppo looks for are reached through this notice, as
        // PermessiTest also checks by finding "Dati" after the same tap.
        regola.onNodeWithText("Alcuni permessi", substring = true).performClick()
    }

    /**
     * Scrolls before clicking so sections below the visible part of the list can be reached;
     * onNodeWithText fails if the title matches no node or more than one.
     */
    private fun gruppo(titolo: String) = regola.onNodeWithText(titolo).performScrollTo().performClick()

    // The result an outside activity (camera, file picker) gives back to the last launch.
    private fun rispondi(dati: Intent) = scenario.onActivity { attivita ->
        val shadow = shadowOf(attivita)
        // The shadow takes the recorded launch-for-result off its list and feeds RESULT_OK with
        // dati back to it, so the activity's result handling runs. One launch is used up per call,
        // so each rispondi must follow exactly one launch.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, dati)
    }

    /**
     * The asserts expect 6 and 3, one step from the defaults 5 and 4 passed to the reads; the
     * index picks the "+" or "-" button by its order on screen.
     */
    @Test fun ascoltoenomesiconservano() {
        gruppo("Ascolto")
        regola.onAllNodesWithText("+")[0].performClick()
        regola.onAllNodesWithText("-")[1].performClick()
        regola.onNodeWithText("Ascolto a schermo spento").performClick()
        assertEquals(6, Cfg.leggiinterofnz("sensibilita", 5))
        assertEquals(3, Cfg.leggiinterofnz("durata", 4))
        assertTrue(Cfg.leggibooleanofnz("ascoltoschermospento", false))
        gruppo("Il mio gatto")
        regola.onNodeWithText("Nome del gatto").performTextReplacement("Briciola")
        // Leaving the section by a back press and then finding "Briciola" elsewhere shows the name
        // was kept after the field was left, not only while it was being edited.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        regola.onNodeWithText("Briciola").assertExists()
    }

    // Native graphics: the host decodes the gallery's image as a device does.
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun lafotosisalvasimostraesirimuove() {
        gruppo("Il mio gatto")
        regola.onNodeWithText("Scatta foto").performClick()
        // A camera answer carries a Bitmap in the "data" extra, the thumbnail convention of an
        // image-capture intent; here it is 800x600.
        rispondi(Intent().putExtra("data", Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888)))
        regola.onNodeWithContentDescription("Foto del gatto").assertExists()
        // The shown image and the file at filefotofnz must both exist; removing must then take
        // away both.
        assertTrue(FotoGatto.filefotofnz(appfnz()).exists())
        regola.onNodeWithText("Rimuovi foto").performScrollTo().performClick()
        regola.onNodeWithContentDescription("Foto del gatto").assertDoesNotExist()
        assertFalse(FotoGatto.filefotofnz(appfnz()).exists())
        // From the gallery: a 900x600 image is saved with its long side at 512, aspect kept.
        val scelta = File(appfnz().cacheDir, "scelta.png")
        // Quality 100 is ignored for PNG, which is lossless, so the file holds exactly the 900x600
        // pixels.
        scelta.outputStream().use { Bitmap.createBitmap(900, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        regola.onNodeWithText("Dalla galleria").performClick()
        rispondi(Intent().setData(Uri.fromFile(scelta)))
        regola.onNodeWithContentDescription("Foto del gatto").assertExists()
        val salvata = BitmapFactory.decodeFile(FotoGatto.filefotofnz(appfnz()).absolutePath)
        // Worked: the long side 900 goes to 512, and 600 * 512 / 900 = 341.33, kept as 341.
        assertEquals(512 to 341, salvata.width to salvata.height)
        // below API 28, with no ImageDecoder, the same image is saved at the same size
        FotoGatto.rimuovifnz(appfnz())
        // SDK_INT is written through reflection so salvadauri takes its branch for API 27, and
        // finally puts the real value back so later tests do not run under a false API level.
        val sdk = Build.VERSION.SDK_INT
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 27)
        // Called directly rather than through the UI; the result true is the success the asserts
        // below rely on.
        try { assertTrue(FotoGatto.salvadauri(appfnz(), Uri.fromFile(scelta))) }
        finally { ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk) }
        val vecchia = BitmapFactory.decodeFile(FotoGatto.filefotofnz(appfnz()).absolutePath)
        assertEquals(512 to 341, vecchia.width to vecchia.height)
    }

    /**
     * Event 7 and sensitivity 9 are the values that must come back after restore, so they are
     * seeded before export.
     */
    @Test fun backupesportatoeripristinato() {
        Archivio.aggiungieventofnz(Evento(id = 7, ts = 7, stato = "Calmo"))
        Cfg.scriviinterofnz("sensibilita", 9)
        gruppo("Dati")
        regola.onNodeWithText("Esporta backup").performScrollTo().performClick()
        // Exporting starts a chooser, the sharing step; the file itself is then expected under
        // cacheDir/backup with the name Backup.glonomefile.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(appfnz()).nextStartedActivity.action)
        regola.onNodeWithText("Ho capito").performClick()
        val file = File(appfnz().cacheDir, "backup/" + Backup.glonomefile)
        assertTrue(file.exists())
        // Archive and setting are changed after export so that a restore is visible in the
        // asserts: the event list must be back to [7] and sensitivity to 9.
        Archivio.cancellatuttofnz()
        Cfg.scriviinterofnz("sensibilita", 2)
        regola.onNodeWithText("Ripristina backup").performClick()
        rispondi(Intent().setData(Uri.fromFile(file)))
        regola.onNodeWithText("Backup ripristinato.").assertExists()
        assertEquals(listOf(7L), Archivio.gloeventi.map { it.id })
        assertEquals(9, Cfg.leggiinterofnz("sensibilita", 5))
        regola.onNodeWithText("Ho capito").performClick()
        // a file that is not a backup is refused and changes nothing
        val cattivo = File(appfnz().cacheDir, "altro.json").apply { writeText("{\"schema\": 2}") }
        regola.onNodeWithText("Ripristina backup").performClick()
        rispondi(Intent().setData(Uri.fromFile(cattivo)))
        regola.onNodeWithText("Il file scelto non e' un backup valido.").assertExists()
        assertEquals(1, Archivio.gloeventi.size)
    }

    /**
     * Annulla must leave the one event in place; only "Cancella tutto" empties the archive and
     * shows the confirmation message.
     */
    @Test fun larchiviosicancellasolodopolaconferma() {
        Archivio.aggiungieventofnz(Evento(id = 1, ts = 1, stato = "Calmo"))
        gruppo("Dati")
        regola.onNodeWithText("Cancella archivio").performScrollTo().performClick()
        regola.onNodeWithText("Annulla").performClick()
        assertEquals(1, Archivio.gloeventi.size)
        regola.onNodeWithText("Cancella archivio").performScrollTo().performClick()
        regola.onNodeWithText("Cancella tutto").performClick()
        assertTrue(Archivio.gloeventi.isEmpty())
        regola.onNodeWithText("Archivio cancellato.").assertExists()
    }

    /**
     * Holds the compact credit text for 5.1 s of gesture time; advanceEventTime moves the injected
     * event clock, so the test does not wait in real time.
     */
    private fun pressionelunga() {
        regola.onNodeWithText(Versione.creditocompattofnz()).performScrollTo().performTouchInput {
            down(center)
            advanceEventTime(5_100)
            up()
        }
    }

    /**
     * The first long press, with the log off, turns it on; the second, with the log on and a file
     * present, opens the modal where it can be stopped and the file deleted.
     */
    @Test fun lapressionelungaaccendeillogepoiapreilmodale() {
        // an entry kept from a session with the log on: turning it on again keeps it
        val file = GestoreLog.filelogfnz()!!.apply { writeText("[{\"livello\":\"INFO\",\"azione\":\"prima\"}]") }
        pressionelunga()
        assertTrue(GestoreLog.gloattivo)
        // the list is saved under its lock, so once it holds the new entry the file does too
        attendifnz { synchronized(GestoreLog.glovoci) { GestoreLog.glovoci.any { it.optString("azione") == "attivazione" } } }
        // The entry written before the press must still be in the file, so turning the log on adds
        // to the kept entries rather than overwriting them.
        assertTrue(file.readText().contains("prima"))
        pressionelunga()
        regola.onNodeWithText("Il log e' attivo e c'e' un file di log.").assertExists()
        regola.onNodeWithText("Ferma il log").performClick()
        assertFalse(GestoreLog.gloattivo)
        regola.onNodeWithText("Elimina il file di log").performClick()
        assertFalse(GestoreLog.esistefilelogfnz())
    }
}

/*
 * Checks the permission checklist kept by Permessi and what reacts to it: the main screen, the
 * checklist rows, the reminder worker PromemoriaPermessiWorker and the logging of a settings page
 * that cannot be opened. Permissions are granted per test through the Robolectric shadow
 * application after azzeraappfnz, so each test controls which rows are missing. System pages are
 * not opened for real; the tests read the intent the app started from the shadow and compare its
 * action. Row states are read through Permessi.statofnz and the summaries mancanecessariofnz,
 * mancarossofnz and tuttoverdefnz.
 */
package it.dortalin.miao

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TELEFONO)
class PermessiTest {
    @get:Rule val regola = createEmptyComposeRule()

    @Before fun prima() = azzeraappfnz()

    /**
     * first throws if no checklist entry has that id, so a wrong id fails the test at once.
     */
    private fun voce(id: String) = Permessi.elencofnz().first { it.id == id }

    /**
     * The shadow hands back the next intent the app started and removes it from its record; the
     * declared non-null Intent makes a missing launch fail here rather than later.
     */
    private fun prossimaattivita(): Intent = shadowOf(appfnz()).nextStartedActivity

    /**
     * With no permission passed to avviafnz, only the microphone notice and the manual are
     * offered; "Avvia ascolto" is absent.
     */
    @Test fun senzamicrofonosolobloccoemanualeedescechiude() {
        val scenario = avviafnz()
        regola.onNodeWithText("Serve il microfono").assertExists()
        regola.onNodeWithText("Avvia ascolto").assertDoesNotExist()
        regola.onNodeWithText("?").performClick()
        regola.onNodeWithText("Manuale").assertExists()
        // Esci is not on the manual page; it appears only after going back from it, and pressing
        // it must finish the activity.
        regola.onNodeWithText("Esci").assertDoesNotExist()
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        regola.onNodeWithText("Esci").performClick()
        scenario.onActivity { assertTrue(it.isFinishing) }
    }

    @Test fun righedellachecklist() {
        val scenario = avviafnz()
        // runtime: the first tap asks the system; after a refusal for good, the app's settings
        regola.onNodeWithText("Microfono (necessario)").performClick()
        // The test answers the permission request itself by calling onRequestPermissionsResult
        // with a denial, so the second tap runs with the refusal already recorded.
        scenario.onActivity { attivita ->
            val richiesta = shadowOf(attivita).lastRequestedPermission
            assertEquals(Manifest.permission.RECORD_AUDIO, richiesta.requestedPermissions.single())
            attivita.onRequestPermissionsResult(richiesta.requestCode, richiesta.requestedPermissions,
                intArrayOf(PackageManager.PERMISSION_DENIED))
        }
        regola.onNodeWithText("Microfono (necessario)").performClick()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, prossimaattivita().action)
        // battery: its own system request
        regola.onNodeWithText("Ottimizzazione batteria").performClick()
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, prossimaattivita().action)
        // manual: its page, then on return the confirmation, whose answer colours the row
        regola.onNodeWithText("Avvio automatico").performClick()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, prossimaattivita().action)
        // After its page is opened the row is only yellow; it turns green only through the
        // confirmation below.
        assertEquals(StatoPermesso.GIALLO, Permessi.statofnz(appfnz(), voce("avvioautomatico")))
        // Moving down to STARTED and back to RESUMED replays a return to the activity, which is
        // when the confirmation is asked.
        scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        regola.onNodeWithText("Si', confermo").performClick()
        assertEquals(StatoPermesso.VERDE, Permessi.statofnz(appfnz(), voce("avvioautomatico")))
        // Answering clears glomostraconferma, so the confirmation is not shown again on the next
        // resume.
        assertFalse(Permessi.glomostraconferma)
    }

    @Test fun lavvisodellaschermataprincipaleportaalleimpostazioni() {
        avviafnz(Manifest.permission.RECORD_AUDIO)
        regola.onNodeWithText("Alcuni permessi", substring = true).performClick()
        regola.onNodeWithText("Dati").assertExists()
        // "Camera spenta" belongs to the main screen, so its absence shows the notice left that
        // screen.
        regola.onNodeWithText("Camera spenta").assertDoesNotExist()
    }

    /**
     * Runs the worker once and waits until it reports SUCCEEDED; get blocks on the future
     * WorkManager returns for the request id.
     */
    private fun eseguipromemoria() {
        val richiesta = OneTimeWorkRequestBuilder<PromemoriaPermessiWorker>().build()
        val lavoro = WorkManager.getInstance(appfnz())
        lavoro.enqueue(richiesta)
        attendifnz { lavoro.getWorkInfoById(richiesta.id).get()?.state == WorkInfo.State.SUCCEEDED }
    }

    @Test fun ilpromemoriaavvisafinchecequalcosadirossoeportaaipermessi() {
        // Camera and battery optimisation are still missing here, so at least one row stays red
        // and a reminder is expected.
        shadowOf(appfnz()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        val notifiche = shadowOf(appfnz().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        eseguipromemoria()
        // The reminder is looked up by notification id 2 both when it should exist and when it
        // should be gone.
        val notifica = notifiche.getNotification(2)
        assertNotNull(notifica)
        // savedIntent is the Intent inside the PendingIntent; launching it with the apripermessi
        // extra must open the screen that shows "Dati".
        val intento = shadowOf(notifica.contentIntent).savedIntent
        assertTrue(intento.getBooleanExtra("apripermessi", false))
        ActivityScenario.launch<MainActivity>(intento)
        regola.onNodeWithText("Dati").assertExists()
        // nothing red any more: the reminder goes away
        shadowOf(appfnz()).grantPermissions(Manifest.permission.CAMERA)
        shadowOf(appfnz().getSystemService(Context.POWER_SERVICE) as PowerManager)
            .setIgnoringBatteryOptimizations(appfnz().packageName, true)
        eseguipromemoria()
        // With every runtime permission and the battery exemption granted, a second run must leave
        // no notification with id 2.
        assertNull(notifiche.getNotification(2))
    }

    @Test fun statieriepiloghi() {
        val ctx = appfnz()
        // With nothing granted the necessary permission is missing; granting RECORD_AUDIO alone
        // clears that but still leaves red rows.
        assertTrue(Permessi.mancanecessariofnz(ctx))
        shadowOf(ctx).grantPermissions(Manifest.permission.RECORD_AUDIO)
        assertFalse(Permessi.mancanecessariofnz(ctx))
        assertTrue(Permessi.mancarossofnz(ctx))
        shadowOf(ctx).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(ctx.getSystemService(Context.POWER_SERVICE) as PowerManager).setIgnoringBatteryOptimizations(ctx.packageName, true)
        // only the unconfirmed automatic start is left: yellow, not red, and not all green
        assertFalse(Permessi.mancarossofnz(ctx))
        assertFalse(Permessi.tuttoverdefnz(ctx))
        // Writing avvioautomaticook in Cfg is the same confirmation the dialog stores, and it is
        // the last step to all green.
        Cfg.scrivibooleanofnz("avvioautomaticook", true)
        assertTrue(Permessi.tuttoverdefnz(ctx))
    }

    @Test fun unapaginamancantesiregistraenonsilancia() {
        // checkActivities(true) makes the shadow throw when no activity handles an intent; the
        // test passes only if apribatteriafnz returns and leaves a log entry with procedura
        // "Permessi".
        shadowOf(appfnz()).checkActivities(true)
        GestoreLog.impostaattivofnz(true)
        Permessi.apribatteriafnz(appfnz())
        attendifnz { GestoreLog.glovoci.any { it.optString("procedura") == "Permessi" } }
    }
}

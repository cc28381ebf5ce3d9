package it.dortalin.miao

import android.app.Application
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

// The app's objects outlive one test in Robolectric's class loader: each test starts from empty.
fun azzeraappfnz() {
    Archivio.gloeventi = emptyList()
    Archivio.glogruppi = emptyList()
    Sintesi.glostimacorrente = null
    Sintesi.gloultimosalvataggiovideo = 0L
    Risposta.glocorrente = null
    Risposta.glovettorecorrente = null
    AnalisiVideo.azzerafnz()
    AnalisiVideo.gloultimotempo = 0L
    Permessi.gloinattesaconferma = false
    Permessi.glomostraconferma = false
    FotoGatto.glofoto = null
    GestoreLog.gloattivo = false
}

fun appfnz(): Application = ApplicationProvider.getApplicationContext()

// Starts MainActivity as the launcher does, with these permissions already granted.
fun avviafnz(vararg permessi: String): ActivityScenario<MainActivity> {
    shadowOf(appfnz()).grantPermissions(*permessi)
    return ActivityScenario.launch(MainActivity::class.java)
}

// Waits for work done on the app's own executors (archive saves, the response's read).
fun attendifnz(regola: ComposeTestRule? = null, finche: () -> Boolean) {
    val limite = System.currentTimeMillis() + 10_000
    while (!finche()) {
        check(System.currentTimeMillis() < limite) { "attesa scaduta" }
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
        regola?.waitForIdle()
        Thread.sleep(20)
    }
}

fun ComposeTestRule.presentefnz(testo: String): Boolean =
    onAllNodesWithText(testo, substring = true).fetchSemanticsNodes().isNotEmpty()

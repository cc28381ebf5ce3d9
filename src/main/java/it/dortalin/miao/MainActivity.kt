/*
 * Hosts one Compose tree whose middle area shows the current screen, or a blocking screen while
 * required permissions are missing, though the manual stays reachable. An intent extra
 * "apripermessi" sets gloapripermessi, and a LaunchedEffect turns that into a jump to settings.
 * onNewIntent does the same for a running activity. onResume bumps Permessi.glotick so the root
 * re-evaluates the permission check, and turns a pending confirmation into a shown one.
 */
package it.dortalin.miao

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

class MainActivity : ComponentActivity() {

    // segnala agli schermi annidati di passare subito alle impostazioni
    var gloapripermessi by mutableStateOf(false)

    override fun onCreate(stato: Bundle?) {
        super.onCreate(stato)
        enableEdgeToEdge()
        FotoGatto.caricafnz(this)
        letturaintentofnz(intent)
        setContent {
            MaterialTheme(
                colorScheme = darkColorScheme(
                    background = Colori.sfondo,
                    surface = Colori.sfondo,
                )
            ) {
                radicefnz()
            }
        }
    }

    override fun onNewIntent(intento: Intent) {
        super.onNewIntent(intento)
        // Replaces the stored intent so later reads of intent see this one, not the launch intent.
        setIntent(intento)
        letturaintentofnz(intento)
    }

    override fun onResume() {
        super.onResume()
        // radicefnz reads this counter, so bumping it on each resume lets the permission check run
        // again after the user comes back.
        Permessi.glotick++
        if (Permessi.gloinattesaconferma) {
            // Clearing the pending flag first makes the confirmation show once per request, not on
            // every resume.
            Permessi.gloinattesaconferma = false
            Permessi.glomostraconferma = true
        }
    }

    fun letturaintentofnz(intento: Intent?) {
        // The "== true" comparison treats a null intent or a missing extra as false; this only
        // ever sets the flag, and the back handler is where it is cleared.
        if (intento?.getBooleanExtra("apripermessi", false) == true) {
            gloapripermessi = true
        }
    }

    @Composable
    fun radicefnz() {
        val schermata = remember { mutableStateOf(Schermata.PRINCIPALE) }
        // letto solo per ricomporre quando cambia
        @Suppress("UNUSED_EXPRESSION")
        Permessi.glotick
        val mancanecessario = Permessi.mancanecessariofnz(this)
        // Keyed on the flag, so it reruns whenever the flag changes; a false value leaves the
        // current screen as it is.
        LaunchedEffect(gloapripermessi) {
            if (gloapripermessi) {
                schermata.value = Schermata.IMPOSTAZIONI
            }
        }
        // tasto indietro di sistema: torna alla schermata principale
        BackHandler(enabled = schermata.value != Schermata.PRINCIPALE) {
            schermata.value = Schermata.PRINCIPALE
            // Resetting the flag lets a later intent with the extra change the key from false to
            // true and trigger the effect again.
            gloapripermessi = false
        }
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Colori.sfondo)
                .windowInsetsPadding(WindowInsets.systemBars)
                .imePadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            intestazionefnz(
                alimpostazioni = if (schermata.value == Schermata.IMPOSTAZIONI) null
                else { { schermata.value = Schermata.IMPOSTAZIONI } },
                alaiuto = { schermata.value = Schermata.MANUALE },
            )
            // se mancano permessi necessari, tutto il centro è gestito dalla schermata bloccata (resta il manuale)
            Box(Modifier.weight(1f)) {
                if (mancanecessario && schermata.value != Schermata.MANUALE) {
                    schermatabloccofnz()
                } else when (schermata.value) {
                    Schermata.PRINCIPALE -> schermataprincipalefnz { schermata.value = it }
                    Schermata.IMPOSTAZIONI -> schermataimpostazionifnz(gloapripermessi) { schermata.value = it }
                    Schermata.STORICO -> schermatastoricofnz()
                    Schermata.ARCHIVIO -> schermataarchiviofnz()
                    Schermata.MANUALE -> schermatamanualefnz()
                    Schermata.ARRUOLAMENTO -> schermataarruolamentofnz { schermata.value = Schermata.IMPOSTAZIONI }
                }
            }
            // The footer is hidden only on settings with permissions granted: settings while
            // blocked, or any other screen, still shows it.
            if (!(schermata.value == Schermata.IMPOSTAZIONI && !mancanecessario)) {
                piedefirmafnz()
            }
        }
        // Composed after the Column, outside the permission gate, so it can appear over any
        // screen, including the blocking one.
        dialogoconfermaavviofnz()
    }
}

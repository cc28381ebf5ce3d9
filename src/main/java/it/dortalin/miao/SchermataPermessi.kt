/*
 * Builds the permission screens in Compose: a checklist that reads every entry from Permessi,
 * colours a status dot per entry and routes a tap by entry type to the system permission dialog,
 * the app settings, battery settings or autostart settings. A blocking screen wraps that same
 * checklist with an exit button, and a separate dialog asks the user to confirm autostart. State
 * is shared through Permessi globals: glotick is bumped after any result so the rows reread their
 * status, and glomostraconferma decides whether the dialog is composed. Whether a runtime
 * permission was already asked is kept in Cfg under "richiesto_" plus the entry id.
 */
package it.dortalin.miao

import android.app.Activity
import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.ActivityCompat

// Blocco permessi: elenco della checklist, schermata intera se il microfono manca, e
// una piccola finestra di conferma custom.

@Composable
fun sezionepermessifnz() {
    val context = LocalContext.current
    // Tornando dalle impostazioni cambia solo la luce sullo schermo: la composable non si
    // ricompone da sola, quindi "tick" forza la rilettura dello stato.
    val tick = Permessi.glotick
    // The callback ignores whether the permission was granted; it only bumps glotick so statofnz
    // is evaluated again for every row.
    val lanciatore = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { Permessi.glotick++ }

    Column(modifier = Modifier.fillMaxWidth()) {
        for (voce in Permessi.elencofnz()) {
            val stato = Permessi.statofnz(context, voce)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        when (voce.tipo) {
                            "runtime" -> {
                                // An entry without permessosistema is passed on as an empty string
                                // rather than null.
                                val sistema = voce.permessosistema ?: ""
                                val attivita = context as? Activity
                                // Se il permesso e' gia' stato chiesto e il sistema non mostra
                                // piu' la spiegazione (rifiutato con "non chiedere piu'"),
                                // l'unica via rimasta sono le impostazioni dell'app.
                                // Altrimenti finestra di sistema.
                                val richiestoPrima = Cfg.leggibooleanofnz("richiesto_" + voce.id, false)
                                // shouldShowRequestPermissionRationale is false both before the
                                // first request and after a permanent refusal, so the stored flag
                                // tells the two apart. If context is not an Activity, the launcher
                                // path is always taken.
                                if (attivita != null && richiestoPrima &&
                                    !ActivityCompat.shouldShowRequestPermissionRationale(attivita, sistema)
                                ) {
                                    Permessi.apriimpostazioniappfnz(context)
                                } else {
                                    // The flag is written before launching, so it stays true even
                                    // if the user dismisses the system dialog without choosing.
                                    Cfg.scrivibooleanofnz("richiesto_" + voce.id, true)
                                    lanciatore.launch(sistema)
                                }
                            }
                            "batteria" -> Permessi.apribatteriafnz(context)
                            else -> {
                                // Any type other than "runtime" and "batteria" lands here. The
                                // pending flag is set before leaving for settings, while the
                                // dialog below depends only on glomostraconferma, which this file
                                // only ever sets to false.
                                Permessi.gloinattesaconferma = true
                                Permessi.apriavvioautomaticofnz(context)
                            }
                        }
                    }
                    .padding(horizontal = 0.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Spacer(
                    modifier = Modifier
                        .size(12.dp)
                        .background(color = Permessi.coloreStatofnz(stato), shape = CircleShape)
                )
                Spacer(modifier = Modifier.width(12.dp))
                // weight(1f) gives the text column all the row width left after the 12dp dot and
                // the 12dp spacer.
                Column(modifier = Modifier.weight(1f)) {
                    // For example, a necessary entry labelled "Microfono" shows as "Microfono
                    // (necessario)".
                    val etichetta = voce.etichetta + if (voce.necessario) " (necessario)" else ""
                    Text(text = etichetta, color = Colori.testo, fontSize = 15.sp)
                    Text(text = voce.nota, color = Colori.nota, fontSize = 12.sp)
                    if (voce.tipo == "manuale") {
                        Text(
                            text = "Il sistema non permette di verificarlo: il telefono puo' " +
                                "disattivarlo di nuovo senza avviso. Se l'ascolto smette di " +
                                "funzionare da solo, ricontrolla qui.",
                            color = Colori.nota,
                            fontSize = 11.sp
                        )
                    }
                }
            }
        }
    }
}

// Schermata di blocco: chiede il permesso del microfono oppure permette di uscire.
@Composable
fun schermatabloccofnz() {
    val context = LocalContext.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(text = "Serve il microfono", color = Colori.errore, fontSize = 20.sp)
        Text(
            text = "Per ascoltare il gatto l'app ha bisogno del permesso del microfono. Tocca la riga qui sotto per concederlo.",
            color = Colori.testo,
            fontSize = 14.sp
        )
        // The full checklist is reused, so the microphone row behaves exactly as on the normal
        // screen.
        sezionepermessifnz()
        // finish runs only when context is an Activity; otherwise the button does nothing.
        pulsanteruolofnz("Esci", RuoloPulsante.ANNULLA, Modifier.fillMaxWidth()) {
            (context as? Activity)?.finish()
        }
    }
}

// Finestra che chiede di confermare l'avvio automatico; visibile solo con glomostraconferma attivo.
@Composable
fun dialogoconfermaavviofnz() {
    // Returning early composes nothing, so the dialog disappears as soon as the flag turns false.
    if (!Permessi.glomostraconferma) return
    finestraconfermafnz(
        titolo = "Avvio automatico",
        messaggio = "Hai abilitato l'avvio automatico per DortaLinMiao nelle impostazioni del telefono?",
        pulsanti = listOf(
            PulsanteDef("No", RuoloPulsante.ANNULLA) {
                // Both answers store the choice, hide the dialog and bump glotick so the status
                // dots refresh. Closing through alchiudi only hides it and leaves
                // avvioautomaticook unchanged.
                Cfg.scrivibooleanofnz("avvioautomaticook", false)
                Permessi.glomostraconferma = false
                Permessi.glotick++
            },
            PulsanteDef("Si', confermo", RuoloPulsante.CONFERMA) {
                Cfg.scrivibooleanofnz("avvioautomaticook", true)
                Permessi.glomostraconferma = false
                Permessi.glotick++
            }
        ),
        alchiudi = { Permessi.glomostraconferma = false }
    )
}

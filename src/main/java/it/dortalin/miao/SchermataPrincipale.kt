/*
 * Builds the cat app's main screen. It shows the current state estimate and its top scores, the
 * latest estimate of the cat's reply, buttons for listening and the camera, and two correction
 * dialogs. The estimate, the reply, the listening state and the permission counter are read from
 * shared objects on each composition. Camera and dialog visibility live in state held locally by
 * this composable. Turning the camera on starts a loop that refreshes the video estimate.
 * Orientation decides whether the nested panel and camera composables sit side by side or stacked,
 * and both layouts reuse the same two pieces.
 */
package it.dortalin.miao

import android.Manifest
import android.content.pm.PackageManager
import android.content.res.Configuration
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

/**
 * Navigation is only requested through navigafnz, with STORICO, ARCHIVIO or IMPOSTAZIONI, and
 * never performed here.
 */
@Composable
fun schermataprincipalefnz(navigafnz: (Schermata) -> Unit) {
    val context = LocalContext.current
    val conf = LocalConfiguration.current
    // Decides the layout used below: landscape puts the camera beside the panel, any other
    // orientation stacks them.
    val inLandscape = conf.orientation == Configuration.ORIENTATION_LANDSCAPE

    // rilegge la versione dei permessi per rileggere i controlli
    Permessi.glotick

    // These flags are held with remember, so they are reset when this composable leaves
    // composition. cameraAttiva also keys the refresh loop below.
    var cameraAttiva by remember { mutableStateOf(false) }
    var mostraCorrezioneStima by remember { mutableStateOf(false) }
    var mostraCorrezioneRisposta by remember { mutableStateOf(false) }

    val stima = Sintesi.glostimacorrente
    // Read again on every recomposition. A null result hides the whole reply box.
    val rispostaStima = Risposta.recentefnz()
    val inAscolto = ServizioAscolto.glostato
    // With the default empty text, the name line in the header is skipped.
    val nomeGatto = Cfg.leggitestofnz("nomegatto", "")

    // Handles the result of the camera permission request started by the camera button. A grant
    // turns the camera on, which also starts the refresh loop.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) cameraAttiva = true
        // Bumped whether or not the permission was granted, so the permission checks read on this
        // screen, such as the warning banner, are evaluated again.
        Permessi.glotick++
    }

    // mentre la camera e' accesa, ogni 2 secondi aggiorna la stima video
    LaunchedEffect(cameraAttiva) {
        // LaunchedEffect restarts each time cameraAttiva changes. When it turns false, the running
        // loop is cancelled and the new run exits at once because this condition is false.
        while (cameraAttiva) {
            // The wait comes before the update, so the first video estimate arrives 2 seconds
            // after the camera is switched on, not immediately.
            delay(2000)
            Sintesi.aggiornastimavideofnz()
        }
    }

    // --- contenuto "pannello" (stima, ascolto, correggi) ---
    @Composable
    fun contenuto() {
        // The cat photo is optional. Without it, the header shows only the text column and no
        // spacer.
        val foto = FotoGatto.glofoto
        Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // intestazione con foto e nome
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (foto != null) {
                    Image(
                        bitmap = foto, contentDescription = "Foto del gatto",
                        modifier = Modifier.size(56.dp).clip(CircleShape),
                        contentScale = ContentScale.Crop
                    )
                    Spacer(Modifier.width(12.dp))
                }
                Column {
                    if (nomeGatto.isNotEmpty()) Text(nomeGatto, color = Colori.nota, fontSize = 13.sp)
                    if (stima != null) {
                        Text(stima.stato, color = colorestatofnz(stima.stato), fontSize = 26.sp)
                        // The confidence value is on a 0 to 1 scale. For example, 0.834 becomes
                        // 83.4 and is rounded to 83%.
                        Text("Sicurezza ${(stima.conf * 100).roundToInt()}%", color = Colori.nota, fontSize = 12.sp)
                    } else {
                        Text("Nessuna stima", color = Colori.testo, fontSize = 20.sp)
                        Text(if (inAscolto) "In ascolto..." else "Avvia l'ascolto o la camera", color = Colori.nota, fontSize = 12.sp)
                    }
                }
            }
            // barre dei quattro stati piu' probabili (stima gatto)
            if (stima != null) {
                // Sorts all scores from high to low and keeps at most four. A map of {a=0.5,
                // b=0.3, c=0.1, d=0.06, e=0.04} draws bars for a to d. A map with two entries
                // draws two bars.
                stima.punteggi.entries.sortedByDescending { it.value }.take(4).forEach { e ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(e.key, color = Colori.testo, fontSize = 13.sp, modifier = Modifier.width(92.dp))
                        // The bar takes whatever width is left after the fixed 92dp label and 44dp
                        // percentage columns.
                        barrafnz(e.value, colorestatofnz(e.key), Modifier.weight(1f))
                        Text("${(e.value * 100).roundToInt()}%", color = Colori.nota, fontSize = 12.sp, modifier = Modifier.width(44.dp).padding(start = 6.dp))
                    }
                }
            }
            // riquadro risposta a te (sfondo scuro)
            if (rispostaStima != null) {
                Column(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(Colori.areascura).padding(10.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    Text("Risposta a te", color = Colori.accento, fontSize = 13.sp)
                    // When slowblink is true, a suffix is added after the reply text. The color is
                    // still chosen from the plain reply, without the suffix.
                    Text(rispostaStima.risposta + if (rispostaStima.slowblink) "  (occhi socchiusi)" else "",
                        color = colorerispostafnz(rispostaStima.risposta), fontSize = 22.sp)
                    // The same ranking as the state bars, but limited to the top three reply
                    // scores, with slightly narrower and smaller text.
                    rispostaStima.punteggi.entries.sortedByDescending { it.value }.take(3).forEach { e ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(e.key, color = Colori.testo, fontSize = 12.sp, modifier = Modifier.width(92.dp))
                            barrafnz(e.value, colorerispostafnz(e.key), Modifier.weight(1f))
                            Text("${(e.value * 100).roundToInt()}%", color = Colori.nota, fontSize = 11.sp, modifier = Modifier.width(40.dp).padding(start = 6.dp))
                        }
                    }
                    // Only sets the flag. The reply correction dialog itself is composed at the
                    // end of the screen function.
                    pulsanteruolofnz("Correggi risposta", RuoloPulsante.SECONDARIO, Modifier.fillMaxWidth()) { mostraCorrezioneRisposta = true }
                }
            }
            // bottoni principali
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                pulsanteruolofnz(if (inAscolto) "Ferma ascolto" else "Avvia ascolto",
                    if (inAscolto) RuoloPulsante.ANNULLA else RuoloPulsante.CONFERMA,
                    Modifier.weight(1f)) {
                    // Acts on the listening state read at composition, which also sets the button
                    // label and role. After the start or stop call, the label follows
                    // ServizioAscolto.glostato.
                    if (inAscolto) ServizioAscolto.fermafnz(context) else ServizioAscolto.avviafnz(context)
                }
                pulsanteruolofnz(if (cameraAttiva) "Spegni camera" else "Accendi camera",
                    if (cameraAttiva) RuoloPulsante.ANNULLA else RuoloPulsante.CONFERMA,
                    Modifier.weight(1f)) {
                    // Switching off needs no checks. Switching on happens directly if the camera
                    // permission is already granted, and otherwise goes through the launcher,
                    // whose callback sets the flag.
                    if (cameraAttiva) cameraAttiva = false
                    else if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                        PackageManager.PERMISSION_GRANTED) cameraAttiva = true
                    else launcher.launch(Manifest.permission.CAMERA)
                }
            }
            pulsanteruolofnz("Correggi", RuoloPulsante.SECONDARIO, Modifier.fillMaxWidth()) {
                // The tap is ignored when there is no estimate or its idevento is 0L, so the state
                // correction dialog never opens in those cases.
                if (stima != null && stima.idevento != 0L) mostraCorrezioneStima = true
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                pulsanteruolofnz("Storico", RuoloPulsante.ANNULLA, Modifier.weight(1f)) { navigafnz(Schermata.STORICO) }
                pulsanteruolofnz("Archivio", RuoloPulsante.ANNULLA, Modifier.weight(1f)) { navigafnz(Schermata.ARCHIVIO) }
            }
        }
    }

    // --- area camera ---
    @Composable
    fun riquadroCamera(modificatore: Modifier) {
        // The dark rounded box is always drawn, so the layout keeps its size whether the camera is
        // on or off.
        Box(modificatore.clip(RoundedCornerShape(10.dp)).background(Colori.areascura), contentAlignment = Alignment.Center) {
            if (cameraAttiva) {
                cameravistafnz(Modifier.fillMaxSize())
                // barra del movimento in sovrimpressione
                Box(Modifier.align(Alignment.BottomCenter).padding(8.dp)) {
                    // The movement value from AnalisiVideo is drawn as a fixed 120dp bar at the
                    // bottom center, over the camera view.
                    barrafnz(AnalisiVideo.glomovimento, Colori.accento, Modifier.width(120.dp))
                }
            } else {
                Text("Camera spenta", color = Colori.nota, fontSize = 14.sp)
            }
        }
    }

    Column(Modifier.fillMaxSize()) {
        // avviso se qualche permesso manca (tocca per andare alle impostazioni)
        if (!Permessi.tuttoverdefnz(context)) {
            Box(Modifier.fillMaxWidth().background(Colori.pannello)
                .clickable { navigafnz(Schermata.IMPOSTAZIONI) }.padding(8.dp)) {
                Text("Alcuni permessi mancano o sono da confermare: tocca per sistemarli.",
                    color = Colori.warning, fontSize = 12.sp)
            }
        }
        if (inLandscape) {
            // affiancato: camera a sinistra, pannello a destra (scorrevole)
            Row(Modifier.fillMaxSize().padding(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                riquadroCamera(Modifier.weight(1f).fillMaxHeight())
                // Camera and panel split the width equally. Only the panel scrolls, so the camera
                // keeps the full height.
                Box(Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState())) { contenuto() }
            }
        } else {
            // impilato: camera in alto (fissa), pannello sotto (scorrevole)
            Column(Modifier.fillMaxSize().padding(8.dp)) {
                // In the stacked layout, the camera has a fixed 220dp height. The panel gets the
                // remaining height through weight and scrolls on its own.
                riquadroCamera(Modifier.fillMaxWidth().height(220.dp))
                Box(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())) { contenuto() }
            }
        }
    }

    // finestre di correzione
    if (mostraCorrezioneStima && stima != null) {
        // Composed only while the flag is set and an estimate exists. A chosen label is stored for
        // the estimate's idevento. A non-null choice also replaces the displayed state, keeping
        // the scores and confidence. A null choice is stored too, leaves the estimate as it was,
        // and is logged as "non so".
        finestracorrezionefnz(
            titolo = "Correggi lo stato",
            statocorrente = stima.stato,
            allascelta = { nuovo ->
                Archivio.impostaetichettaeventofnz(stima.idevento, nuovo)
                if (nuovo != null) Sintesi.glostimacorrente = stima.copy(stato = nuovo)
                GestoreLog.scrivilogfnz("INFO", "schermataprincipalefnz", "correzione", "ok", nuovo ?: "non so")
                mostraCorrezioneStima = false
            },
            alannulla = { mostraCorrezioneStima = false }
        )
    }
    // The choices offered are Risposta's built-in replies followed by the custom labels from the
    // archive. Applying the correction is left to Risposta.correggifnz, and this code only closes
    // the dialog.
    if (mostraCorrezioneRisposta && rispostaStima != null) {
        finestracorrezionefnz(
            titolo = "Cosa ti ha risposto?",
            statocorrente = rispostaStima.risposta,
            vociesterne = Risposta.gloRisposte + Archivio.etichettepersonalizzatefnz(),
            allascelta = { nuovo ->
                Risposta.correggifnz(nuovo)
                mostraCorrezioneRisposta = false
            },
            alannulla = { mostraCorrezioneRisposta = false }
        )
    }
}

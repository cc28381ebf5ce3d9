/*
 * Draws the settings screen as a scrolling column of four accordion groups, with a single string
 * `aperto` naming the open group. Values are read from Cfg on every composition rather than held
 * as state, so each write is followed by `giro++` to force a recomposition and a fresh read.
 * Results from the system pickers and from the backup and delete actions all end up as one message
 * in `avviso`, shown in one notice dialog. Below the groups, the credits block opens a two-step
 * dialog for the log, reached through the gesture handled by PressioneLungaLog.
 */
package it.dortalin.miao

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat

// Impostazioni: gruppi Ascolto, Il mio gatto, Permessi e Dati, un solo gruppo aperto alla volta;
// sotto, i crediti compatti.
@Composable
fun schermataimpostazionifnz(apripermessi: Boolean, navigafnz: (Schermata) -> Unit) {
    val ctx = LocalContext.current
    // letto per rileggere Cfg e permessi dopo ogni modifica
    var giro by remember { mutableIntStateOf(0) }
    // Reading the counter here subscribes the whole screen to it, so any increment recomposes it
    // and re-runs the Cfg reads below.
    giro
    // Also subscribes to the shared permission counter, so a change bumped elsewhere (such as the
    // camera request result) also refreshes this screen.
    Permessi.glotick
    // Keyed on `apripermessi`, so the starting group is chosen again only when the caller's flag
    // changes. Permessi opens by default when asked for or when a required permission is not
    // green, and an empty string means every group is closed.
    var aperto by remember(apripermessi) {
        mutableStateOf(if (apripermessi || Permessi.mancanecessariofnz(ctx)) "Permessi" else "")
    }
    // Null means no notice, and any non-null text is shown by the dialog at the end until
    // dismissed.
    var avviso by remember { mutableStateOf<String?>(null) }
    var confermacancella by remember { mutableStateOf(false) }
    // Defaults apply when nothing is stored: sensitivity 5, duration 4 s, screen-off listening
    // off, empty name.
    val sensibilita = Cfg.leggiinterofnz("sensibilita", 5)
    val durata = Cfg.leggiinterofnz("durata", 4)
    val schermospento = Cfg.leggibooleanofnz("ascoltoschermospento", false)
    val nome = Cfg.leggitestofnz("nomegatto", "")
    val foto = FotoGatto.glofoto

    // Only a failure produces a message, and a saved photo shows no notice.
    fun esitofotofnz(ok: Boolean) { if (!ok) avviso = "Non sono riuscito a salvare la foto." }
    // A null uri means the user closed the picker, so nothing is saved.
    val galleria = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) esitofotofnz(FotoGatto.salvadauri(ctx, uri))
    }
    // Launched with null input, and a null bitmap (cancelled shot) is ignored.
    val scatto = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bmp ->
        if (bmp != null) esitofotofnz(FotoGatto.salvadabitmap(ctx, bmp))
    }
    // La fotocamera di sistema rifiuta l'app che dichiara CAMERA senza averlo concesso.
    val permessocamera = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        Permessi.glotick++
        if (ok) scatto.launch(null)
    }
    // After a successful pick, `giro++` makes the screen re-read every Cfg value the import may
    // have replaced.
    val ripristino = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            avviso = if (Backup.importafnz(ctx, uri)) "Backup ripristinato." else "Il file scelto non e' un backup valido."
            giro++
        }
    }
    // Tapping the open group closes it, and tapping another replaces it: with "Ascolto" open,
    // tapping "Dati" sets `aperto` to "Dati".
    fun apri(titolo: String) { aperto = if (aperto == titolo) "" else titolo }
    // Stessi intervalli di ServizioAscolto e Cfg.importafnz.
    fun scriviintero(chiave: String, valore: Int, minimo: Int, massimo: Int) {
        // Out-of-range steps are clamped before writing: at sensitivity 10, "+" writes
        // coerceIn(11, 1, 10) = 10, so the value stays the same.
        Cfg.scriviinterofnz(chiave, valore.coerceIn(minimo, massimo))
        giro++
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp)) {
        gruppoaccordionfnz("Ascolto", aperto == "Ascolto", { apri("Ascolto") }) {
            // Sensitivity moves by one within 1..10.
            regolatorefnz("Sensibilita'", "$sensibilita", { scriviintero("sensibilita", sensibilita - 1, 1, 10) },
                { scriviintero("sensibilita", sensibilita + 1, 1, 10) })
            // Duration moves by one second within 2..8 and is shown with its unit, for example "4
            // s".
            regolatorefnz("Durata evento", "$durata s", { scriviintero("durata", durata - 1, 2, 8) },
                { scriviintero("durata", durata + 1, 2, 8) })
            // The whole row is the toggle target, and `it` is the new checked value written to
            // Cfg.
            Row(
                Modifier.fillMaxWidth().toggleable(schermospento) { Cfg.scrivibooleanofnz("ascoltoschermospento", it); giro++ }
                    .padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("Ascolto a schermo spento", color = Colori.testo, fontSize = 15.sp, modifier = Modifier.weight(1f))
                // With a null callback the switch only displays the state, and taps go to the
                // row's toggleable.
                Switch(checked = schermospento, onCheckedChange = null)
            }
        }
        gruppoaccordionfnz("Il mio gatto", aperto == "Il mio gatto", { apri("Il mio gatto") }) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The name is cut to 20 characters before it is stored.
                campotestofnz(nome, { Cfg.scrivitestofnz("nomegatto", it.take(20)); giro++ }, "Nome del gatto", Modifier.fillMaxWidth())
                if (foto != null) {
                    Image(bitmap = foto, contentDescription = "Foto del gatto",
                        modifier = Modifier.size(96.dp).clip(CircleShape), contentScale = ContentScale.Crop)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    pulsanteruolofnz("Dalla galleria", RuoloPulsante.SECONDARIO, Modifier.weight(1f)) { galleria.launch("image/*") }
                    pulsanteruolofnz("Scatta foto", RuoloPulsante.SECONDARIO, Modifier.weight(1f)) {
                        // With CAMERA already granted the capture starts directly. Otherwise the
                        // permission request runs first, and its callback starts the capture only
                        // on a grant.
                        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) scatto.launch(null)
                        else permessocamera.launch(Manifest.permission.CAMERA)
                    }
                }
                if (foto != null) {
                    pulsanteruolofnz("Rimuovi foto", RuoloPulsante.ANNULLA, Modifier.fillMaxWidth()) { FotoGatto.rimuovifnz(ctx) }
                }
                pulsanteruolofnz("Conosci il tuo gatto", RuoloPulsante.CONFERMA, Modifier.fillMaxWidth()) { navigafnz(Schermata.ARRUOLAMENTO) }
            }
        }
        // The Permessi group content comes from ContenutiImpostazioni rather than an inline
        // lambda.
        gruppoaccordionfnz("Permessi", aperto == "Permessi", { apri("Permessi") }, ContenutiImpostazioni.contenutopermessi)
        gruppoaccordionfnz("Dati", aperto == "Dati", { apri("Dati") }) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                pulsanteruolofnz("Esporta backup", RuoloPulsante.CONFERMA, Modifier.fillMaxWidth()) {
                    // The message reports whether esportafnz returned true.
                    avviso = if (Backup.esportafnz(ctx)) "Backup pronto: scegli dove salvarlo." else "Esportazione non riuscita."
                }
                // Any file type can be chosen, and importafnz alone decides whether it is a valid
                // backup.
                pulsanteruolofnz("Ripristina backup", RuoloPulsante.SECONDARIO, Modifier.fillMaxWidth()) { ripristino.launch(arrayOf("*/*")) }
                // Only raises the flag, and deletion waits for the confirmation dialog below.
                pulsanteruolofnz("Cancella archivio", RuoloPulsante.DISTRUTTIVO, Modifier.fillMaxWidth()) { confermacancella = true }
            }
        }
        bloccofirmalogfnz()
    }

    // Cancel, the destructive button and dismissing all clear the flag, so the dialog closes on
    // every path.
    if (confermacancella) {
        finestraconfermafnz(
            "Cancella archivio", "Tutti gli eventi e i gruppi saranno cancellati. Non si torna indietro.",
            listOf(
                PulsanteDef("Annulla", RuoloPulsante.ANNULLA) { confermacancella = false },
                PulsanteDef("Cancella tutto", RuoloPulsante.DISTRUTTIVO) {
                    // The dialog is closed before the message is set, so the notice replaces the
                    // confirmation.
                    Archivio.cancellatuttofnz()
                    confermacancella = false
                    avviso = "Archivio cancellato."
                }
            )
        ) { confermacancella = false }
    }
    avviso?.let { finestraavvisofnz(it) { avviso = null } }
}

// Riga con etichetta, valore e pulsanti - / +.
@Composable
fun regolatorefnz(etichetta: String, valore: String, almeno: () -> Unit, alpiu: () -> Unit) {
    // The label takes the remaining width, and the fixed 48 dp buttons and 56 dp value keep the
    // columns aligned from row to row.
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(etichetta, color = Colori.testo, fontSize = 15.sp, modifier = Modifier.weight(1f))
        pulsanteruolofnz("-", RuoloPulsante.ANNULLA, Modifier.width(48.dp), almeno)
        Text(valore, color = Colori.accento, fontSize = 15.sp, textAlign = TextAlign.Center, modifier = Modifier.width(56.dp))
        pulsanteruolofnz("+", RuoloPulsante.ANNULLA, Modifier.width(48.dp), alpiu)
    }
}

// Crediti compatti; una pressione di 5 s accende il log, o apre la finestra per fermarlo o
// eliminarne il file.
@Composable
fun bloccofirmalogfnz() {
    // Seeded from GestoreLog only on first composition, and afterwards changed by the gesture
    // handler and the stop button.
    val attivo = remember { mutableStateOf(GestoreLog.gloattivo) }
    // False shows the first dialog (stop or delete) and true the second (keep or delete the file).
    val ferma = remember { mutableStateOf(false) }
    val mostramodale = remember { mutableStateOf(false) }
    // The state holders are handed to PressioneLungaLog, which can change them, and the Unit key
    // keeps one handler for the composable's lifetime.
    Box(
        Modifier.fillMaxWidth().padding(vertical = 12.dp)
            .pointerInput(Unit) { awaitEachGesture(PressioneLungaLog(attivo, ferma, mostramodale)) },
        contentAlignment = Alignment.Center
    ) {
        Text(Versione.creditocompattofnz(), color = Colori.nota, fontSize = 10.sp, textAlign = TextAlign.Center)
    }
    // With no modal requested, nothing more is composed.
    if (!mostramodale.value) return
    val chiudi = { mostramodale.value = false }
    // Built once and shared by both dialogs, so deleting the file always also closes the modal.
    val elimina = PulsanteDef("Elimina il file di log", RuoloPulsante.DISTRUTTIVO) { GestoreLog.eliminafilelogfnz(); chiudi() }
    if (!ferma.value) {
        finestraconfermafnz("Log", "Il log e' attivo e c'e' un file di log.", listOf(
            PulsanteDef("Annulla", RuoloPulsante.ANNULLA, chiudi),
            elimina,
            PulsanteDef("Ferma il log", RuoloPulsante.CONFERMA) {
                // The modal stays open: setting `ferma` recomposes it into the second dialog,
                // which asks about the file.
                GestoreLog.impostaattivofnz(false)
                attivo.value = false
                ferma.value = true
            }
        ), chiudi)
    } else {
        // Log fermato: resta da decidere del file.
        finestraconfermafnz("Log fermato", "Vuoi eliminare anche il file di log?", listOf(
            PulsanteDef("Tieni il file", RuoloPulsante.ANNULLA, chiudi),
            elimina
        ), chiudi)
    }
}

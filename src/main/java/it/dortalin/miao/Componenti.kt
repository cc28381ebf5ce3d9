/*
 * Shared Compose building blocks and small pure helpers for the app's screens. Role-based buttons
 * take their fill and text colours from coloreruolofnz and coloretestoruolofnz. The confirmation
 * and notice dialogs sort their PulsanteDef entries by role before drawing them with those
 * buttons. The correction dialog lists labels from Sintesi.gloStati plus Archivio's custom labels,
 * or a list the caller supplies, and checks free text with validaetichettafnz before reporting it
 * through allascelta. Canvas helpers draw the gear and triangle used by the header and accordion,
 * and the rest map state and response strings to Colori colours and format timestamps.
 */
package it.dortalin.miao

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * CALCOLI LOGICI (senza Composable)
 */

/** Colore del riquadro del pulsante in base al ruolo. */
fun coloreruolofnz(r: RuoloPulsante): Color = when (r) {
    // The when has no else branch, so as an expression it must cover every RuoloPulsante value to
    // compile, and each role gets exactly one fill colour.
    RuoloPulsante.CONFERMA -> Colori.primario
    RuoloPulsante.DISTRUTTIVO -> Colori.errore
    RuoloPulsante.ANNULLA -> Colori.neutro
    RuoloPulsante.SECONDARIO -> Colori.accento
}

/** Colore del testo sopra il riquadro del ruolo. */
fun coloretestoruolofnz(r: RuoloPulsante): Color =
    if (r == RuoloPulsante.SECONDARIO) Colori.areascura else Colori.testo

/**
 * COMPOSABLE
 */

/** Pulsante generico. */
@Composable
fun pulsantefnz(
    testo: String,
    colore: Color,
    coloretesto: Color,
    modificatore: Modifier,
    alclic: () -> Unit
) {
    // Modifier order matters here: the caller's modifier comes first so its size wraps the whole
    // tile, clip precedes background so the fill follows the 8dp corners, and clickable precedes
    // padding so taps on the padded margin also trigger alclic.
    Box(
        modifier = modificatore.clip(RoundedCornerShape(8.dp)).background(colore).clickable(onClick = alclic).padding(horizontal = 12.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(testo, color = coloretesto, fontSize = 15.sp, textAlign = TextAlign.Center)
    }
}

@Composable
fun pulsanteruolofnz(testo: String, ruolo: RuoloPulsante, modificatore: Modifier, alclic: () -> Unit) {
    // Resolves both colours from the role, so a role's look is defined only in the two colour
    // functions above.
    pulsantefnz(testo, coloreruolofnz(ruolo), coloretestoruolofnz(ruolo), modificatore, alclic)
}

/** Finestra generica con pulsanti ordinati secondo i ruoli. */
@Composable
fun finestraconfermafnz(titolo: String?, messaggio: String, pulsanti: List<PulsanteDef>, alchiudi: () -> Unit) {
    // Fixed display order from top to bottom: cancel first, then destructive, secondary, and
    // confirm last, whatever order the caller passes.
    val ordine = listOf(RuoloPulsante.ANNULLA, RuoloPulsante.DISTRUTTIVO, RuoloPulsante.SECONDARIO, RuoloPulsante.CONFERMA)
    // A role missing from ordine gets index 99 and sinks to the bottom. sortedBy is stable, so
    // buttons sharing a role keep the caller's order. Example: [CONFERMA, ANNULLA] gives indices 3
    // and 0, so ANNULLA is drawn first.
    val ordinati = pulsanti.sortedBy { (ordine.indexOf(it.ruolo)).let { i -> if (i < 0) 99 else i } }
    // Chiusura della finestra (tasto indietro) = stessa azione del pulsante di annullamento
    val azioneesterna = pulsanti.firstOrNull { it.ruolo == RuoloPulsante.ANNULLA }?.azione ?: alchiudi
    // Taps outside the panel are ignored; only the back key dismisses, and it runs azioneesterna.
    Dialog(onDismissRequest = azioneesterna, properties = DialogProperties(dismissOnBackPress = true, dismissOnClickOutside = false)) {
        Column(
            modifier = Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(12.dp)).background(Colori.pannello)
                .border(BorderStroke(1.dp, Colori.bordo), RoundedCornerShape(12.dp))
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // A null title is skipped entirely, so the message becomes the first line.
            if (titolo != null) Text(titolo, color = Colori.accento, fontSize = 18.sp)
            Text(messaggio, color = Colori.testo, fontSize = 14.sp)
            // Each button spans the full width and runs its own azione; the dialog does not close
            // itself, so the action or the caller must hide it.
            ordinati.forEach { pulsanteruolofnz(it.testo, it.ruolo, Modifier.fillMaxWidth(), it.azione) }
        }
    }
}

/** Finestra di sola lettura: unica azione "Ho capito" (ruolo CONFERMA). */
@Composable
fun finestraavvisofnz(messaggio: String, alchiudi: () -> Unit) {
    // No ANNULLA button is present, so back press falls back to alchiudi and behaves exactly like
    // tapping "Ho capito".
    finestraconfermafnz(null, messaggio, listOf(PulsanteDef("Ho capito", RuoloPulsante.CONFERMA, alchiudi)), alchiudi)
}

/** Campo di testo riusabile. */
@Composable
fun campotestofnz(valore: String, alcambio: (String) -> Unit, etichetta: String, modificatore: Modifier) {
    // The field is controlled: it shows only valore, and each edit reaches the caller through
    // alcambio, which must feed the new text back.
    OutlinedTextField(
        value = valore, onValueChange = alcambio, modifier = modificatore, label = { Text(etichetta) },
        singleLine = true, colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = Colori.testoinput, unfocusedTextColor = Colori.testoinput,
            focusedContainerColor = Colori.sfondoinput, unfocusedContainerColor = Colori.sfondoinput,
            cursorColor = Colori.accento, focusedBorderColor = Colori.accento, unfocusedBorderColor = Colori.bordoinput,
            focusedLabelColor = Colori.nota, unfocusedLabelColor = Colori.nota
        )
    )
}

/** Esito della validazione dell'etichetta scritta liberamente. */
fun validaetichettafnz(testo: String): String? {
    // Returns an error message to show, or null when the text is acceptable. Every check runs on
    // the trimmed text, so surrounding spaces neither count toward the limit nor fail the
    // character test.
    val pulito = testo.trim()
    if (pulito.isEmpty()) return "Scrivi almeno un carattere."
    // Length counts UTF-16 chars after trimming, so 24 letters plus spaces at the edges still
    // pass.
    if (pulito.length > 24) return "Massimo 24 caratteri."
    // isLetterOrDigit accepts letters of any script, including accented ones. Example: "  ciao! "
    // trims to "ciao!", and '!' triggers this message.
    if (pulito.any { !it.isLetterOrDigit() && it != ' ' }) return "Usa solo lettere, numeri e spazi."
    return null
}

/** Finestra di correzione: elenco scorrevole di tutte le etichette (base + personalizzate),
 *  "Altro..." con campo libero, "Non so" e annulla.
 *  "Altro..." appare subito sotto l'elenco, nella stessa area scorrevole. */
@Composable
fun finestracorrezionefnz(
    titolo: String,
    statocorrente: String?,
    allascelta: (String?) -> Unit,
    alannulla: () -> Unit,
    vociesterne: List<String>? = null
) {
    // These three values are remembered across recompositions while the dialog stays in
    // composition.
    var altroaperto by remember { mutableStateOf(false) }
    var testolibero by remember { mutableStateOf("") }
    var errore by remember { mutableStateOf<String?>(null) }
    // Recomputed on each recomposition; a non-null vociesterne replaces the default labels
    // entirely instead of adding to them.
    val voci = vociesterne ?: (Sintesi.gloStati + Archivio.etichettepersonalizzatefnz())
    // Back press runs alannulla, the same as the Annulla button.
    Dialog(onDismissRequest = alannulla, properties = DialogProperties(dismissOnBackPress = true, dismissOnClickOutside = false)) {
        Column(
            modifier = Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(12.dp)).background(Colori.pannello)
                .border(BorderStroke(1.dp, Colori.bordo), RoundedCornerShape(12.dp))
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(titolo, color = Colori.accento, fontSize = 18.sp)
            // Area scorrevole ad altezza fissa
            Column(
                modifier = Modifier.weight(1f, fill = false).height(280.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // The entry equal to statocorrente gets an accent border and accent text. Tapping
                // any entry passes its text to allascelta unchanged.
                voci.forEach { voce ->
                    val inuso = voce == statocorrente
                    Box(
                        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
                            .background(Colori.areascura)
                            .border(BorderStroke(1.dp, if (inuso) Colori.accento else Colori.bordo), RoundedCornerShape(8.dp))
                            .clickable { allascelta(voce) }.padding(12.dp)
                    ) { Text(voce, color = if (inuso) Colori.accento else Colori.testo, fontSize = 15.sp) }
                }
                // "Altro..." subito sotto l'elenco
                Box(
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
                        .background(Colori.areascura).border(BorderStroke(1.dp, Colori.bordo), RoundedCornerShape(8.dp))
                        .clickable { altroaperto = !altroaperto }.padding(12.dp)
                ) { Text("Altro...", color = Colori.testo, fontSize = 15.sp) }
                // The free-text field and its confirm button sit inside the scrolling area,
                // directly below the "Altro..." toggle.
                if (altroaperto) {
                    campotestofnz(
                        valore = testolibero, alcambio = { testolibero = it; errore = null },
                        etichetta = "Cosa vuole?", modificatore = Modifier.fillMaxWidth()
                    )
                    // An error appears only after a failed confirm, never while typing.
                    errore?.let { Text(it, color = Colori.errore, fontSize = 12.sp) }
                    // Valid text is reported trimmed. Invalid text stores the message in errore,
                    // and the dialog stays open for another try.
                    pulsanteruolofnz(
                        "Usa questa etichetta", RuoloPulsante.CONFERMA, Modifier.fillMaxWidth(),
                        alclic = {
                            val e = validaetichettafnz(testolibero)
                            if (e == null) allascelta(testolibero.trim()) else errore = e
                        }
                    )
                }
            }
            // "Non so" reports null through allascelta, which is different from cancelling, since
            // cancelling calls alannulla and reports nothing.
            pulsanteruolofnz("Non so", RuoloPulsante.SECONDARIO, Modifier.fillMaxWidth()) { allascelta(null) }
            pulsanteruolofnz("Annulla", RuoloPulsante.ANNULLA, Modifier.fillMaxWidth(), alannulla)
        }
    }
}

/** Icona ingranaggio vettoriale. */
@Composable
fun ingranaggiofnz(dimensione: Dp, colore: Color) {
    Canvas(modifier = Modifier.size(dimensione)) {
        // The radius is half the shorter side; at 24dp it is 12dp. The ring below is stroked at
        // 0.55r with width 0.24r, so it spans 0.43r to 0.67r from the centre.
        val raggio = size.minDimension / 2f
        val centro = center
        // corpo (anello)
        drawCircle(color = colore, radius = raggio * 0.55f, center = centro, style = Stroke(width = raggio * 0.24f))
        // 8 denti
        for (i in 0 until 8) {
            // Eight teeth at 45° steps cover the full circle; each one is the same rectangle
            // rotated about the centre.
            val angolo = (i * 45f)
            rotate(angolo, centro) {
                // Each tooth is 0.24r wide and centred on the vertical axis. It runs from the
                // outer edge at distance r inward by 0.34r, to 0.66r. That is just inside the
                // ring's outer edge at 0.67r, so the teeth join the ring without a gap.
                drawRect(
                    color = colore,
                    topLeft = Offset(centro.x - raggio * 0.12f, centro.y - raggio),
                    size = Size(raggio * 0.24f, raggio * 0.34f)
                )
            }
        }
    }
}

/** Triangolo direzionale (accordion). */
@Composable
fun triangolofnz(dimensione: Dp, colore: Color, su: Boolean) {
    Canvas(modifier = Modifier.size(dimensione)) {
        val p = Path()
        // With su true the apex is at the top middle and the base along the bottom edge; otherwise
        // the base runs along the top and the apex sits at the bottom middle.
        if (su) { p.moveTo(size.width / 2f, 0f); p.lineTo(size.width, size.height); p.lineTo(0f, size.height) }
        else { p.moveTo(0f, 0f); p.lineTo(size.width, 0f); p.lineTo(size.width / 2f, size.height) }
        p.close()
        drawPath(p, color = colore)
    }
}

// VISTA MAIN: intestazione

/** Intestazione: etichetta programma, logo (centrato), ingranaggio e ? */
@Composable
fun intestazionefnz(alimpostazioni: (() -> Unit)?, alaiuto: () -> Unit) {
    // The context is read during composition, because the click lambda below runs outside
    // composition and cannot read LocalContext.
    val ctx = LocalContext.current
    val etic = Versione.nomevisualizzatofnz(Versione.glonomeapp)
    Row(
        modifier = Modifier.fillMaxWidth().background(Colori.pannello).padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Both side slots use weight(1f) and split the leftover width equally, so the 48dp logo
        // stays centred however wide the label or the icons are.
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            Text(etic, color = Colori.accento, fontSize = 16.sp, fontFamily = FontFamily.Monospace, letterSpacing = 2.sp)
        }
        Image(
            painter = painterResource(R.drawable.logo), contentDescription = "Logo",
            modifier = Modifier.height(48.dp).width(48.dp).clip(RoundedCornerShape(8.dp))
                .clickable {
                    // The NEW_TASK flag allows the start even when ctx is not an Activity context.
                    val intento = Intent(Intent.ACTION_VIEW, Uri.parse(Versione.glositoweb)).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
                    // Any exception from startActivity, for example when no app can handle the
                    // link, is swallowed, so the tap simply does nothing.
                    try { ctx.startActivity(intento) } catch (_: Exception) {}
                },
            contentScale = ContentScale.Fit
        )
        Row(modifier = Modifier.weight(1f), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
            // The gear appears only when a settings handler is given. The help mark is always
            // shown and stays at the far end.
            if (alimpostazioni != null) {
                Box(modifier = Modifier.size(44.dp).clickable(onClick = alimpostazioni), contentAlignment = Alignment.Center) {
                    ingranaggiofnz(24.dp, Colori.testo)
                }
            }
            Box(modifier = Modifier.size(44.dp).clickable(onClick = alaiuto), contentAlignment = Alignment.Center) {
                Text("?", color = Colori.accento, fontSize = 22.sp)
            }
        }
    }
}

/** Piede firma fisso. */
@Composable
fun piedefirmafnz() {
    Box(modifier = Modifier.fillMaxWidth().background(Colori.areascura).padding(vertical = 5.dp), contentAlignment = Alignment.Center) {
        // maxLines = 1 keeps the footer a single line whatever length creditofnz returns.
        Text(Versione.creditofnz(), color = Colori.nota, fontSize = 10.sp, maxLines = 1)
    }
}

/** Gruppo accordion a intestazione cliccabile. */
@Composable
fun gruppoaccordionfnz(titolo: String, aperto: Boolean, altoggle: () -> Unit, contenuto: @Composable ColumnScope.() -> Unit) {
    // When open, only the top corners are rounded so the header joins the body below, whose bottom
    // corners are rounded. When closed, all four corners are rounded.
    val forma = if (aperto) RoundedCornerShape(topStart = 10.dp, topEnd = 10.dp) else RoundedCornerShape(10.dp)
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth().clip(forma).background(Colori.pannello)
                .border(BorderStroke(1.dp, Colori.bordo), forma).clickable(onClick = altoggle).padding(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(titolo, color = Colori.testo, fontSize = 16.sp, modifier = Modifier.weight(1f))
            // The arrow points up while open and down while closed.
            triangolofnz(12.dp, Colori.nota, aperto)
        }
        // The content is composed only while open, so any state it remembers internally is lost on
        // collapse.
        if (aperto) {
            Column(
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(bottomStart = 10.dp, bottomEnd = 10.dp))
                    .background(Colori.areascura).padding(14.dp),
                content = contenuto
            )
        }
    }
}

/** Barra di progresso semplice. */
@Composable
fun barrafnz(frazione: Float, colore: Color, modificatore: Modifier) {
    Box(modifier = modificatore.height(10.dp).clip(RoundedCornerShape(5.dp)).background(Colori.bordo)) {
        // The fraction is clamped to 0..1 before it sizes the fill against the track. For example,
        // 1.4 fills the bar and -0.2 leaves only the grey track.
        Box(modifier = Modifier.fillMaxWidth(frazione.coerceIn(0f, 1f)).height(10.dp).clip(RoundedCornerShape(5.dp)).background(colore))
    }
}

/** Colore semantico per stato. */
fun colorestatofnz(stato: String): Color = when (stato) {
    "Calmo" -> Colori.accento; "Curioso" -> Colori.nota; "Richiesta" -> Colori.testoinput
    "Giocoso" -> Colori.primario; "Agitato" -> Colori.warning; "Spaventato" -> Colori.errore
    "Felice" -> Colori.ok; else -> Colori.testo
}

/** Colore semantico per risposta inferita. */
fun colorerispostafnz(risposta: String): Color = when (risposta) {
    "Fiducia" -> Colori.ok; "Attento" -> Colori.accento; "Sorpreso" -> Colori.primario
    "Infastidito" -> Colori.warning; "Rifiuto" -> Colori.neutro; "Neutro" -> Colori.nota
    else -> Colori.testo
}

/** Formato data standard. */
fun formatadatafnz(ts: Long): String {
    // A new formatter is created per call, so no SimpleDateFormat instance, which is not
    // thread-safe, is shared. It uses the device's default time zone and a 24-hour clock.
    val fmt = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ITALY)
    return fmt.format(Date(ts))
}

/*
 * Runs the enrollment screen. It checks or requests camera permission and shows a live preview.
 * Each capture press copies the latest Riconoscimento signals into three parallel lists. Once the
 * count reaches Arruolamento.gloscattinecessari, the lists are reduced to a median eye opening, a
 * median ear height and a component-wise mean descriptor, and Arruolamento saves them. The lists
 * survive recomposition but are not observable state, so quante mirrors their size to redraw the
 * counter. Deleting the enrollment also empties the lists and resets the count.
 */
package it.dortalin.miao

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat

/**
 * Schermata "Conosci il tuo gatto": l'app inquadra il muso, misura qualche
 * lettura a riposo (apertura occhi e altezza orecchie) con [Riconoscimento]
 * e ne salva la mediana, insieme alla media dei descrittori d'identita',
 * con [Arruolamento].
 */
@Composable
fun schermataarruolamentofnz(navigafnz: () -> Unit) {
    val context = LocalContext.current

    // The permission is checked only when this state is first created; after that only the
    // launcher callback changes it.
    var permesso by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(
                context, Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
        )
    }
    // aperture, orecchie and volti each get one element per successful capture, so they always
    // have the same length and index i refers to the same reading in all three.
    val aperture = remember { arrayListOf<Float>() }
    val orecchie = remember { arrayListOf<Float>() }
    // Un descrittore d'identita' per ogni lettura catturata: restano in
    // memoria solo per costruirne la media da salvare.
    val volti = remember { arrayListOf<FloatArray>() }
    // quante is the observable copy of aperture.size, because adding to the plain lists would not
    // trigger a recomposition on its own.
    var quante by remember { mutableStateOf(0) }
    var avviso by remember { mutableStateOf<String?>(null) }
    // Starts from whether an enrollment is already stored, so the delete button appears as soon as
    // the screen opens.
    var fatto by remember { mutableStateOf(Arruolamento.arruolatofnz()) }

    val launcherpermesso = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { permesso = it }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text("Conosci il tuo gatto", color = Colori.accento, fontSize = 20.sp)
        Text(
            "Inquadra bene il muso del gatto (occhi e orecchie visibili) e cattura qualche lettura a riposo. Servono a riconoscere lui e a capire com'e' il suo viso quando e' tranquillo. Le immagini non vengono salvate: si tiene solo qualche numero.",
            color = Colori.testo, fontSize = 13.sp
        )

        // Anteprima live della fotocamera, se il permesso c'e'.
        Box(
            modifier = Modifier.fillMaxWidth().height(240.dp).clip(RoundedCornerShape(10.dp))
                .background(Colori.areascura),
            contentAlignment = Alignment.Center
        ) {
            if (permesso) {
                cameravistafnz(modificatore = Modifier.fillMaxSize())
            } else {
                Text("Serve il permesso Fotocamera", color = Colori.nota, fontSize = 14.sp)
            }
        }

        // If there are no signals yet, the ?. call gives null, null == true is false, and the face
        // counts as not seen.
        val visto = Riconoscimento.glosegnaliultimi?.vistoviso == true
        // Niente riga di stato se il permesso non c'e': senza fotocamera non
        // ci sarebbe nulla da "vedere".
        val stato = when {
            // Without permission, an empty string keeps the status Text in the layout but shows
            // nothing.
            !permesso -> ""
            visto -> "Viso rilevato: puoi catturare."
            else -> "Nessun viso rilevato: avvicina e inquadra il muso."
        }
        Text(
            stato, color = if (visto) Colori.ok else Colori.warning,
            fontSize = 12.sp
        )
        Text(
            "Letture catturate: $quante / ${Arruolamento.gloscattinecessari}",
            color = Colori.nota, fontSize = 13.sp
        )

        if (!permesso) {
            pulsanteruolofnz("Concedi Fotocamera", RuoloPulsante.CONFERMA, modificatore = Modifier.fillMaxWidth()) {
                launcherpermesso.launch(Manifest.permission.CAMERA)
            }
        } else {
            pulsanteruolofnz("Cattura lettura", RuoloPulsante.CONFERMA, modificatore = Modifier.fillMaxWidth()) {
                // The signals are read again at click time instead of reusing visto, because the
                // frame may have changed since the last composition.
                val segnali = Riconoscimento.glosegnaliultimi
                if (segnali != null && segnali.vistoviso) {
                    aperture.add(segnali.aperturaocchi)
                    orecchie.add(segnali.orecchiealtezza)
                    volti.add(Riconoscimento.descrittoreidentitafnz(segnali.punti))
                    // Presses after the threshold keep adding to the lists, so each further
                    // capture saves a new median and mean over all readings collected so far.
                    quante = aperture.size
                    if (quante >= Arruolamento.gloscattinecessari) {
                        val medianaaperture = Arruolamento.medianafnz(aperture)
                        val medianaorecchie = Arruolamento.medianafnz(orecchie)
                        // Media, componente per componente, dei descrittori
                        // catturati.
                        val lunghezza = volti[0].size
                        val voltomedio = FloatArray(lunghezza)
                        for (volto in volti) {
                            for (i in 0 until lunghezza) {
                                // Example: descriptors [1, 2] and [3, 6] add up to [4, 8], and
                                // dividing by 2 in the next loop gives [2, 4].
                                voltomedio[i] += volto[i]
                            }
                        }
                        for (i in 0 until lunghezza) {
                            voltomedio[i] /= volti.size.toFloat()
                        }
                        Arruolamento.salvafnz(medianaaperture, medianaorecchie, voltomedio)
                        // Setting fatto shows the delete row, and setting avviso opens the
                        // confirmation dialog below.
                        fatto = true
                        avviso = "Fatto! Ho imparato a riconoscere il tuo gatto e il suo viso a riposo."
                    }
                } else {
                    avviso = "Non vedo bene il muso. Riprova con il gatto piu' in vista."
                }
            }
        }
        if (fatto) {
            Text("Arruolamento presente. Puoi rifarlo per aggiornarlo.", color = Colori.ok, fontSize = 12.sp)
            pulsanteruolofnz("Cancella arruolamento", RuoloPulsante.ANNULLA, modificatore = Modifier.fillMaxWidth()) {
                // The lists are cleared together with the stored data, so the next capture starts
                // the count again from one.
                Arruolamento.cancellafnz()
                fatto = false
                aperture.clear()
                orecchie.clear()
                volti.clear()
                quante = 0
            }
        }
        pulsanteruolofnz("Torna indietro", RuoloPulsante.SECONDARIO, modificatore = Modifier.fillMaxWidth()) { navigafnz() }
    }

    // The dialog is drawn after the Column; its dismiss callback sets avviso to null, which
    // removes it on the next recomposition. The ?: "" is needed because a delegated var is not
    // smart-cast after the null check.
    if (avviso != null) {
        finestraavvisofnz(avviso ?: "") { avviso = null }
    }
}

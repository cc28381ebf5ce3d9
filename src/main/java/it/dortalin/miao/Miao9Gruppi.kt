package it.dortalin.miao

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Lists the groups with label and split actions and the latest archive events with a correct
 * action; at most one dialog per kind is shown.
 */
@Composable
fun schermataarchiviofnz() {
    // Holds the id of the group whose label dialog is open; null means no dialog.
    val gruppodaetichettare = remember { mutableStateOf<Int?>(null) }
    // Holds the id of the event whose correction dialog is open; null means no dialog.
    val eventodacorreggere = remember { mutableStateOf<Long?>(null) }
    val gruppi = Gruppi.inattesafnz()
    // the 100 most recent events, newest first
    val eventi = Archivio.gloeventi.sortedByDescending { it.ts }.take(100)
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        item(key = "titologruppi") {
            Text("Gruppi", fontWeight = FontWeight.Bold)
        }
        if (gruppi.isEmpty()) {
            item(key = "nessungruppo") {
                Text("Nessun gruppo ancora.")
            }
        }
        // Keys are prefixed "g" and events "e", so a group and an event sharing an id never
        // collide in the same LazyColumn.
        items(
            items = gruppi,
            key = { "g${it.id}" }
        ) { g ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("g${g.id}", modifier = Modifier.weight(1f))
                TextButton(onClick = Miao9GruppiSchermataarchiviofnzClosure1x2x1x1x1x1(g, gruppodaetichettare)) {
                    Text("Etichetta")
                }
                TextButton(onClick = Miao9GruppiSchermataarchiviofnzClosure1x2x1x1x2x1(g)) {
                    Text("Dividi")
                }
            }
        }

        item(key = "titoloeventi") {
            Text("Eventi recenti", fontWeight = FontWeight.Bold)
        }
        if (eventi.isEmpty()) {
            item(key = "nessunevento") {
                Text("Archivio vuoto.")
            }
        }
        items(
            items = eventi,
            key = { e -> "e${e.id}" }
        ) { e ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("e${e.id}", modifier = Modifier.weight(1f))
                TextButton(onClick = Miao9GruppiSchermataarchiviofnzClosure1x4x1x1(e, eventodacorreggere)) {
                    Text("Correggi")
                }
            }
        }
    }

    if (gruppodaetichettare.value != null) {
        // The null check above makes the 0 fallback unreachable; the id is copied before the
        // callback so clearing the state does not change it.
        val idGruppoDaEtichettare = gruppodaetichettare.value ?: 0
        // Confirming writes the label and then closes the dialog; cancelling only closes it.
        finestracorrezionefnz(
            titolo = "Cosa significa questo gruppo?",
            descrizione = null,
            onConferma = { testo ->
                Archivio.etichettagruppofnz(idGruppoDaEtichettare, testo)
                gruppodaetichettare.value = null
            },
            onAnnulla = { gruppodaetichettare.value = null },
        )
    }

    if (eventodacorreggere.value != null) {
        // As with groups, the 0L fallback is never used once the null check has passed.
        val idEventoDaCorreggere = eventodacorreggere.value ?: 0L
        finestracorrezionefnz(
            titolo = "Correggi l'evento",
            descrizione = null,
            onConferma = { testo ->
                Archivio.impostaetichettaeventofnz(idEventoDaCorreggere, testo)
                eventodacorreggere.value = null
            },
            onAnnulla = { eventodacorreggere.value = null },
        )
    }
}

/*
 * Archive screen with one lazy column holding the groups from Gruppi.inattesafnz and the latest
 * events, plus correction dialogs. Two remembered nullable ids drive the dialogs: row actions set
 * them, and each dialog clears its own id on choice or cancel, which hides it.
 */
package it.dortalin.miao

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun schermataarchiviofnz() {
    // Non-null while the label dialog for that group is shown; remember keeps it across
    // recompositions.
    val gruppodaetichettare = remember { mutableStateOf<Int?>(null) }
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
        item(key = "titologruppi", content = ContenutiArchivio.titologruppi)
        if (gruppi.isEmpty()) {
            item(key = "nessungruppo", content = ContenutiArchivio.nessungruppo)
        }
        // The "g" and "e" key prefixes keep group and event keys unique even when a group and an
        // event share an id.
        items(
            count = gruppi.size,
            key = { i -> "g${gruppi[i].id}" }
        ) { i -> SchedaGruppo(gruppi, gruppodaetichettare).invoke(this, i) }

        item(key = "titoloeventi", content = ContenutiArchivio.titoloeventi)
        if (eventi.isEmpty()) {
            item(key = "nessunevento", content = ContenutiArchivio.nessunevento)
        }
        items(
            count = eventi.size,
            key = { i -> "e${eventi[i].id}" }
        ) { i -> RigaEvento(eventi, eventodacorreggere).invoke(this, i) }
    }

    if (gruppodaetichettare.value != null) {
        // The fallback never applies after the null check; it gives the lambdas a fixed non-null
        // id to capture.
        val idGruppoDaEtichettare = gruppodaetichettare.value ?: 0
        finestracorrezionefnz(
            titolo = "Cosa significa questo gruppo?",
            statocorrente = Archivio.glogruppi.firstOrNull { it.id == idGruppoDaEtichettare }?.etichetta,
            allascelta = { testo ->
                Archivio.etichettagruppofnz(idGruppoDaEtichettare, testo)
                gruppodaetichettare.value = null
            },
            alannulla = { gruppodaetichettare.value = null },
        )
    }

    if (eventodacorreggere.value != null) {
        val idEventoDaCorreggere = eventodacorreggere.value ?: 0L
        finestracorrezionefnz(
            titolo = "Correggi l'evento",
            statocorrente = Archivio.gloeventi.firstOrNull { it.id == idEventoDaCorreggere }?.let { Archivio.etichettaeffettivafnz(it) },
            allascelta = { testo ->
                Archivio.impostaetichettaeventofnz(idEventoDaCorreggere, testo)
                eventodacorreggere.value = null
            },
            alannulla = { eventodacorreggere.value = null },
        )
    }
}

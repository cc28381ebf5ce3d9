/*
 * Counts archived events by state over a chosen period and shows the counts as a horizontally
 * scrollable bar chart with a legend. The chosen period is kept in remembered state. Changing it
 * recomposes the whole function, which filters Archivio.gloeventi again and rebuilds the counts
 * from scratch. Each event is counted under its effective label when
 * Archivio.etichettaeffettivafnz returns one, and otherwise under its estimated state. Arrow boxes
 * on both sides of the chart share one scroll state and jump it to either end.
 */
package it.dortalin.miao

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Only the period and the scroll position survive recomposition, so every recomposition reads the
 * archive and the clock again.
 */
@Composable fun schermatastoricofnz() {
    // Periodo: 0 = oggi, 1 = ultimi 7 giorni, 2 = tutto l'archivio.
    val pergiorni = remember { mutableStateOf(1) }
    // Scroll orizzontale del grafico, per sfogliare gli stati.
    val scrollstato = rememberScrollState(0)
    // Needed because animateScrollTo is a suspend function and click handlers do not run as
    // coroutines.
    val copertura = rememberCoroutineScope()
    // This is read on every recomposition, so the start of the window moves forward each time the
    // screen recomposes.
    val adesso = System.currentTimeMillis()
    val inizioperiodo = when (pergiorni.value) {
        // This is the last 24 hours in milliseconds, counted back from now rather than from
        // midnight. 604_800_000L below is seven such days.
        0 -> adesso - 86_400_000L
        1 -> adesso - 604_800_000L
        else -> 0L
    }
    // With inizioperiodo at 0 the filter keeps every event whose timestamp is not negative.
    val inperiodo = Archivio.gloeventi.filter { it.ts >= inizioperiodo }
    // Un conteggio per ciascuno stato dell'elenco Sintesi.gloStati: per ogni
    // evento si usa l'etichetta effettiva o, se manca, lo stato stimato.
    val totali = LinkedHashMap<String, Int>()
    // Seeding the map in gloStati order fixes the bar order and gives a zero bar to states with no
    // events. Labels not in that list are added after them, in the order they are first met.
    for (stato in Sintesi.gloStati) totali[stato] = 0
    var conteggio = 0
    for (evento in inperiodo) {
        // A non-null effective label wins over the event's own stato.
        val etichetta = Archivio.etichettaeffettivafnz(evento); val nome = etichetta ?: evento.stato
        // Counts events that have no effective label, which the summary line reports as having
        // only the estimated state.
        if (etichetta == null) conteggio++
        totali[nome] = (totali[nome] ?: 0) + 1
    }
    // The floor of 1 keeps the bar-height division below from dividing by zero when every count is
    // 0.
    val maxconta = maxOf(1, totali.values.maxOrNull() ?: 1)
    val altezzamassima = 160f
    Column(
        Modifier.fillMaxSize().padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text("Storico degli stati", color = Colori.accento, fontSize = 18.sp)

        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Each label's index is the value stored in pergiorni, so this order must match the
            // when above.
            val etichetteperiodo = listOf("Oggi", "7 giorni", "Tutto")
            for (periodo in etichetteperiodo.indices) {
                // The selected period gets the confirm role and the others get the cancel role, so
                // the row works like a set of tabs.
                val ruolo = if (pergiorni.value == periodo) RuoloPulsante.CONFERMA else RuoloPulsante.ANNULLA
                pulsanteruolofnz(etichetteperiodo[periodo], ruolo, Modifier.weight(1f)) { pergiorni.value = periodo }
            }
        }

        Text(
            "Eventi nel periodo: ${inperiodo.size} (di cui $conteggio con solo lo stato stimato)",
            color = Colori.nota, fontSize = 12.sp
        )

        if (inperiodo.isEmpty()) {
            Text("Nessun evento nel periodo scelto.", color = Colori.testo, fontSize = 14.sp)
        } else {
            // Il grafico scorre orizzontalmente: ogni stato ha la sua colonna.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier.size(36.dp).clickable {
                        // Scrolls the chart back to its left end.
                        copertura.launch { scrollstato.animateScrollTo(0) } },
                    contentAlignment = Alignment.Center
                ) {
                    // Rotating the triangle by -90 degrees makes it point left, matching the
                    // direction of the scroll.
                    Box(Modifier.rotate(-90f), contentAlignment = Alignment.TopStart) {
                        triangolofnz(12.dp, Colori.nota, true)
                    }
                }
                Row(
                    Modifier.weight(1f).horizontalScroll(scrollstato)
                        .background(Colori.areascura, RoundedCornerShape(8.dp)).padding(8.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Bottom
                ) {
                    // Every entry is drawn, including zero counts, unlike the legend below.
                    for (coppia in totali) {
                        val stato = coppia.key; val conta = coppia.value
                        Column(
                            Modifier.width(64.dp),
                            verticalArrangement = Arrangement.Bottom,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text("$conta", color = Colori.testo, fontSize = 12.sp)
                            Spacer(Modifier.height(2.dp))
                            // Bar height grows linearly with the count up to altezzamassima. With
                            // a maximum of 6, a count of 3 gives 3 * 160 / 6 = 80dp, and a count
                            // of 0 falls back to the 2dp minimum so the bar stays visible.
                            Box(
                                Modifier.width(36.dp).height(
                                    maxOf(2f, conta * altezzamassima / maxconta).dp
                                ).clip(RoundedCornerShape(4.dp)).background(colorestatofnz(stato))
                            )
                            Spacer(Modifier.height(4.dp))
                            // maxLines = 1 keeps long state names to a single line inside the 64dp
                            // column.
                            Text(stato, color = Colori.nota, fontSize = 10.sp, textAlign = TextAlign.Center, maxLines = 1)
                        }
                    }
                }
                Box(
                    Modifier.size(36.dp).clickable {
                        // maxValue is the furthest scroll offset, so this shows the last bars.
                        copertura.launch { scrollstato.animateScrollTo(scrollstato.maxValue) } },
                    contentAlignment = Alignment.Center
                ) {
                    Box(Modifier.rotate(90f), contentAlignment = Alignment.TopStart) {
                        triangolofnz(12.dp, Colori.nota, true)
                    }
                }
            }
            Column(
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start
            ) {
                for (coppia in totali) {
                    val stato = coppia.key; val conta = coppia.value
                    // The legend lists only the states that occur in the period.
                    if (conta > 0) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start
                        ) {
                            Box(
                                Modifier.size(12.dp).background(
                                    colorestatofnz(stato), RoundedCornerShape(3.dp)
                                )
                            )
                            Spacer(Modifier.width(8.dp))
                            Text("$stato: $conta", color = Colori.testo, fontSize = 13.sp)
                        }
                    }
                }
            }
        }
    }
}

/*
 * Acts as a composable item function for a lazy list: given an index, it draws the event at that
 * position as a rounded, tappable card with three lines of text. items and eventodacorreggere come
 * from the caller and are only read or handed on here.
 */
package it.dortalin.miao

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Riga dell'archivio: data, fonti, stato stimato e significato di un evento. **/
class RigaEvento(
    private val items: List<Evento>,
    private val eventodacorreggere: MutableState<Long?>
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, otherwise this throws.
        val evento = items[index]
        val etichetta = Archivio.etichettaeffettivafnz(evento)
        // al tocco l'evento diventa quello da correggere
        val alClic = remember(evento) {
            // Keyed on evento, the handler is rebuilt only when a different event reaches this
            // row.
            ApriCorrezioneEvento(evento, eventodacorreggere)
        }
        // clip comes before background so the fill takes the rounded corners; clickable comes
        // before padding so the padded area is tappable too.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(Colori.areascura)
                .clickable(onClick = alClic)
                .padding(10.dp)
        ) {
            Text(
                formatadatafnz(evento.ts) + "  [" + evento.fonti + "]",
                color = Colori.nota,
                fontSize = 12.sp
            )
            // conf is scaled and rounded: 0.876 becomes 87.6, then 88, shown as (88%).
            Text(
                "Stimato: " + evento.stato + " (" + Math.round(evento.conf * 100.0f) + "%)",
                color = Colori.testo,
                fontSize = 14.sp
            )
            // A label wins even when nonso is set; both other cases share the warning colour.
            Text(
                if (etichetta != null) "Significato: " + etichetta
                else if (evento.nonso) "Non so - in attesa"
                else "Da confermare",
                color = if (etichetta != null) Colori.ok else Colori.warning,
                fontSize = 13.sp
            )
        }
    }
}

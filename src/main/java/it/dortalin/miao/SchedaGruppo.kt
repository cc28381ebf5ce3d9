/*
 * Draws one group as a rounded, bordered card in a lazy list, given the item scope and a position
 * in items. The card shows the group id, its event count and the time of its newest member event.
 * When Gruppi.dadividerefnz flags the group, it also shows a warning and a second button. The
 * label button passes the group and the shared gruppodaetichettare state to ApriEtichettaGruppo,
 * so which group gets labelled is kept outside the card.
 */
package it.dortalin.miao

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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

class SchedaGruppo(
    private val items: List<Gruppo>,
    private val gruppodaetichettare: MutableState<Int?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // index must lie in 0 until items.size, or the list access throws.
        val g = items[index]
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(Colori.pannello)
                .border(BorderStroke(1.dp, Colori.bordo), RoundedCornerShape(10.dp))
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                "Gruppo ${g.id} - ${g.n} eventi",
                color = Colori.testo,
                fontSize = 15.sp,
            )
            // Timestamp of the most recent event in the group
            val ultimo = Gruppi.membrifnz(g.id).maxOfOrNull { it.ts }
            // maxOfOrNull gives null when the group has no members, so the date line is left out.
            if (ultimo != null) {
                Text(
                    "Ultimo: ${formatadatafnz(ultimo)}",
                    color = Colori.nota,
                    fontSize = 12.sp,
                )
            }
            // The same check runs again for the Dividi button below, so the warning and the button
            // appear together.
            if (Gruppi.dadividerefnz(g)) {
                Text(
                    "Sembra contenere due significati diversi: puoi dividerlo.",
                    color = Colori.warning,
                    fontSize = 12.sp,
                )
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Each button has weight 1f, so two buttons split the row evenly and a single one
                // fills it.
                pulsanteruolofnz(
                    "Dai un significato",
                    RuoloPulsante.CONFERMA,
                    Modifier.weight(1f),
                    remember(g) {
                        ApriEtichettaGruppo(g, gruppodaetichettare)
                    },
                )
                if (Gruppi.dadividerefnz(g)) {
                    pulsanteruolofnz(
                        "Dividi",
                        RuoloPulsante.SECONDARIO,
                        Modifier.weight(1f),
                        remember(g) {
                            DividiGruppo(g)
                        },
                    )
                }
            }
        }
    }
}

/*
 * Composable screen that shows the TestiManuale entries as collapsible groups in a scrolling,
 * padded column under a title. It keeps the index of the open entry in one remembered state, so at
 * most one entry is expanded.
 */
package it.dortalin.miao

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// schermata manuale: accordion di capitoli, uno solo alla volta
@Composable
fun schermatamanualefnz() {
    // -1 = nessun capitolo aperto
    var espanso by remember { mutableStateOf(-1) }
    // The entries are read each time this function recomposes, and their order sets the indices
    // that espanso refers to.
    val voci = TestiManuale.vocifnz()
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(12.dp)
    ) {
        Text("Manuale", color = Colori.accento, fontSize = 18.sp, modifier = Modifier.padding(bottom = 8.dp))
        // The index i is what espanso stores. With espanso = 2, only the third entry renders open.
        // Tapping it again sets -1, which closes them all.
        voci.forEachIndexed { i, voce ->
            gruppoaccordionfnz(
                voce.titolo,
                espanso == i,
                // tap: apre questo capitolo e chiude gli altri (o lo richiude se era aperto)
                { espanso = if (espanso == i) -1 else i },
            ) {
                // Body content handed to gruppoaccordionfnz for this entry.
                Text(voce.testo, color = Colori.testo, fontSize = 14.sp)
            }
        }
    }
}

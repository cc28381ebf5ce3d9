/*
 * Stores this group's id in the shared state, which opens the screen's labelling dialog.
 */
package it.dortalin.miao

import androidx.compose.runtime.MutableState

internal class ApriEtichettaGruppo(
    private val g: Gruppo,
    private val gruppodaetichettare: MutableState<Int?>
) : () -> Unit {
    override fun invoke() {
        gruppodaetichettare.value = g.id
    }
}

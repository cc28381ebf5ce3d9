package it.dortalin.miao

import androidx.compose.runtime.MutableState

/**
 * Click handler that opens the label dialog for its group.
 */
internal class Miao9GruppiSchermataarchiviofnzClosure1x2x1x1x1x1(
    private val g: Gruppo,
    private val gruppodaetichettare: MutableState<Int?>
) : () -> Unit {
    override fun invoke() {
        gruppodaetichettare.value = g.id
    }
}

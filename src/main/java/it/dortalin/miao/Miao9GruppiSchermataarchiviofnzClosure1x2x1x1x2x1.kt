package it.dortalin.miao

/**
 * Click handler that splits its group at once, with no confirmation step.
 */
internal class Miao9GruppiSchermataarchiviofnzClosure1x2x1x1x2x1(
    private val g: Gruppo
) : () -> Unit {
    override fun invoke() {
        Gruppi.dividigruppofnz(g.id)
    }
}

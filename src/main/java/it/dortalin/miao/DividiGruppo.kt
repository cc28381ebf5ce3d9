/*
 * Callable action that passes this group's id to Gruppi.dividigruppofnz.
 */
package it.dortalin.miao

internal class DividiGruppo(
    private val g: Gruppo
) : () -> Unit {
    override fun invoke() {
        Gruppi.dividigruppofnz(g.id)
    }
}

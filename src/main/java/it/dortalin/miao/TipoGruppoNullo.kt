/*
 * A function that ignores the group and always returns null.
 */
package it.dortalin.miao

object TipoGruppoNullo : Function1<Gruppo?, Nothing?> {
    override fun invoke(it: Gruppo?): Nothing? = null
}

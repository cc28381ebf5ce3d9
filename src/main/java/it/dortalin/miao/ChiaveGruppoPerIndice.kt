package it.dortalin.miao

// Maps a list index to the key of the item at that position
class ChiaveGruppoPerIndice(
    private val key: Function1<Gruppo?, Any?>,
    private val items: List<Gruppo?>,
) : Function1<Int, Any?> {
    /**
     * Items may hold nulls; key receives them as they are, and an index out of range throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}

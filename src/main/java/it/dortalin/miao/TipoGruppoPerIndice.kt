package it.dortalin.miao

// Maps a list index to the content type of the item at that position
class TipoGruppoPerIndice(
    private val contentType: Function1<Gruppo?, Any?>,
    private val items: List<Gruppo?>,
) : Function1<Int, Any?> {
    /**
     * A null item is passed to contentType unchanged; the index must be within items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}

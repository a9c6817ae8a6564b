package biz.evvifen.riffalong.desktop

/** Adapts a per-item `key` function to lazy-list indices. */
private class KeyByIndex(

    private val key: (Any?) -> Any?,

    private val items: List<*>,
) : (Int) -> Any? {
    /**
     * Throws for an index outside items, which must mirror the list's items.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}

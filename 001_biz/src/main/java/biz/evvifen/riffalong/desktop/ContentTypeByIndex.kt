package biz.evvifen.riffalong.desktop

/** Adapts a per-item `contentType` function to lazy-list indices. */
private class ContentTypeByIndex(

    private val contentType: (Any?) -> Any?,

    private val items: List<*>,
) : (Int) -> Any? {
    /**
     * Throws when the lazy list asks for an index beyond items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}

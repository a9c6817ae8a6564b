package biz.evvifen.riffalong.desktop

/** The default content type: null for every item. */
private object NullItemKey : (Any?) -> Any? {
    /**
     * Ignores its argument, so every item shares one content type.
     */
    override fun invoke(it: Any?): Any? = null
}

package biz.evvifen.riffalong.desktop

/**
 * One keyboard shortcut: the keys and what they do.
 */
private data class Shortcut(val keys: String, val what: String)

/*
 * Mutable song catalog record: id, title, optional artist, audio hash and optional tab hash.
 */
package biz.evvifen.riffalong.sync.native_

data class SongEntry(
    var `songId`: kotlin.String, 
    var `title`: kotlin.String, 
    var `artist`: kotlin.String?, 
    var `audioHash`: kotlin.String, 
    var `tabHash`: kotlin.String?
) {
    companion object
}

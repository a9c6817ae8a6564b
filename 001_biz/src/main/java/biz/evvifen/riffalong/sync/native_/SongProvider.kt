/*
 * Callback contract that supplies the local catalog, resolves song ids to file strings, checks
 * whether a peer is allowed, and accepts log lines.
 */
package biz.evvifen.riffalong.sync.native_

interface SongProvider {
    
    fun `catalog`(): List<SongEntry>
    
    fun `songFile`(`songId`: kotlin.String): kotlin.String?
    
    fun `isAllowed`(`peer`: kotlin.String): kotlin.Boolean
    
    fun `log`(`line`: kotlin.String)
    
    companion object
    
}

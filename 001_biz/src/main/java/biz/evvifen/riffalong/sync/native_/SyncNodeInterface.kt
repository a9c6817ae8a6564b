/*
 * Contract for a sync node: node id and address queries, peer address registration, and suspending
 * network operations for connection kind, readiness wait, catalog fetch, song download and
 * shutdown.
 */
package biz.evvifen.riffalong.sync.native_

interface SyncNodeInterface {
    
    
    fun `address`(): kotlin.String
    
    
    fun `addPeerAddress`(`address`: kotlin.String)
    
    
    suspend fun `connectionKind`(`peer`: kotlin.String): kotlin.String?
    
    
    suspend fun `fetchCatalog`(`peer`: kotlin.String): List<SongEntry>
    
    
    /**
     * Reports through the progress callback while fetching the song into dest.
     */
    suspend fun `fetchSong`(`peer`: kotlin.String, `songId`: kotlin.String, `dest`: kotlin.String, `progress`: TransferProgress)
    
    
    fun `nodeId`(): kotlin.String
    
    
    suspend fun `shutdown`()
    
    
    suspend fun `waitUntilOnline`(`seconds`: kotlin.UInt): kotlin.Boolean
    
    companion object
    
}

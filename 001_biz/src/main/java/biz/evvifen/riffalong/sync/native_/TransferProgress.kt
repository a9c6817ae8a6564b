/*
 * Callback that receives received and total counts during a song transfer.
 */
package biz.evvifen.riffalong.sync.native_

interface TransferProgress {
    
    fun `onProgress`(`received`: kotlin.ULong, `total`: kotlin.ULong)
    
    companion object
    
}

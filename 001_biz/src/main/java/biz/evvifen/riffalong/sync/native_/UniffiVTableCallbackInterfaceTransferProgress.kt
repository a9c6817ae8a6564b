/*
 * Describes the JNA callback table for a transfer-progress listener, with free and clone slots
 * followed by onProgress in native layout order. uniffiSetValue copies all three slots from
 * another table, and UniffiByValue lets the table be passed by value.
 */
package biz.evvifen.riffalong.sync.native_

import com.sun.jna.Structure

@Structure.FieldOrder("uniffiFree", "uniffiClone", "onProgress")
open class UniffiVTableCallbackInterfaceTransferProgress(
    @JvmField var uniffiFree: UniffiCallbackInterfaceFree? = null,
    @JvmField var uniffiClone: UniffiCallbackInterfaceClone? = null,
    @JvmField var onProgress: UniffiCallbackInterfaceTransferProgressMethod0? = null,
) : Structure() {
    internal fun uniffiSetValue(other: UniffiVTableCallbackInterfaceTransferProgress) {
        uniffiFree = other.uniffiFree
        uniffiClone = other.uniffiClone
        onProgress = other.onProgress
    }

    class UniffiByValue(
        uniffiFree: UniffiCallbackInterfaceFree? = null,
        uniffiClone: UniffiCallbackInterfaceClone? = null,
        onProgress: UniffiCallbackInterfaceTransferProgressMethod0? = null,
    ): UniffiVTableCallbackInterfaceTransferProgress(uniffiFree, uniffiClone, onProgress,), Structure.ByValue
}

/*
 * Connects a Kotlin TransferProgress object to the native library through a vtable of free, clone
 * and onProgress callbacks, which register passes to the library. Each callback receives a Long
 * handle and uses it to find or change the matching entry in
 * FfiConverterTypeTransferProgress.handleMap. onProgress converts the received and total counts
 * with FfiConverterULong.lift and calls the object's method. It then passes that call and the call
 * status to uniffiTraitInterfaceCall.
 */
package biz.evvifen.riffalong.sync.native_

import com.sun.jna.Pointer

// Registers the foreign callback in the rust vtable
internal object uniffiCallbackInterfaceTransferProgress {
    internal var vtable =
        UniffiVTableCallbackInterfaceTransferProgress.UniffiByValue(
            uniffiFree,
            uniffiClone,
            onProgress,)

    object onProgress : UniffiCallbackInterfaceTransferProgressMethod0 {
        override fun callback(uniffiHandle: Long,received: Long,total: Long,uniffiOutReturn: Pointer,uniffiCallStatus: UniffiRustCallStatus,
        ) {
            val uniffiObj = FfiConverterTypeTransferProgress.handleMap.get(uniffiHandle)
            val makeCall = {
            uniffiObj.onProgress(
                FfiConverterULong.lift(received),
                FfiConverterULong.lift(total),
            )
            }
            // onProgress returns Unit, so this writer puts nothing into uniffiOutReturn.
            val writeReturn = { _: Unit -> Unit }
            uniffiTraitInterfaceCall(
                uniffiCallStatus,
                makeCall,
                writeReturn,
            )
        }
    }

    object uniffiFree : UniffiCallbackInterfaceFree {
        override fun callback(handle: Long) {
            // Removes the handle's map entry, so the map no longer holds the Kotlin object for it.
            FfiConverterTypeTransferProgress.handleMap.remove(handle)
        }
    }

    object uniffiClone : UniffiCallbackInterfaceClone {
        override fun callback(handle: Long): Long {
            return FfiConverterTypeTransferProgress.handleMap.clone(handle)
        }
    }

    internal fun register(lib: UniffiLib) {
        lib.uniffi_riffalong_sync_fn_init_callback_vtable_transferprogress(vtable)
    }

}

/*
 * Routes native calls into Kotlin SongProvider objects. Each nested object fills one vtable slot.
 * It looks up the object registered under the incoming handle in
 * FfiConverterTypeSongProvider.handleMap and lifts RustBuffer arguments to strings. It then hands
 * a deferred call, a result writer and the call status to uniffiTraitInterfaceCall. free and clone
 * remove or duplicate handles in that map, and register passes the assembled vtable to the native
 * library.
 */
package biz.evvifen.riffalong.sync.native_

import com.sun.jna.Pointer
import com.sun.jna.ptr.ByteByReference

// Implement the foreign callback handler for SongProvider
// The methods corresponding to the callbacks that have been declared.
object uniffiCallbackInterfaceSongProvider {
    object catalog: UniffiCallbackInterfaceSongProviderMethod0 {
        override fun callback(
            uniffiHandle: Long,
            uniffiOutReturn: RustBuffer,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            val uniffiObj = FfiConverterTypeSongProvider.handleMap.get(uniffiHandle)
            // The method call is wrapped in a lambda so that uniffiTraitInterfaceCall, not this
            // callback, runs it and sees its outcome.
            val makeCall = {
                uniffiObj.catalog(
                )
            }
            // Lowers the returned list into a RustBuffer stored in the out-parameter supplied by
            // native code.
            val writeReturn = { value: List<SongEntry> -> uniffiOutReturn.setValue(FfiConverterSequenceTypeSongEntry.lower(value)) }
            uniffiTraitInterfaceCall(uniffiCallStatus, makeCall, writeReturn)
        }
    }
    object songFile: UniffiCallbackInterfaceSongProviderMethod1 {
        override fun callback(
            uniffiHandle: Long,
            songId: RustBuffer.ByValue,
            uniffiOutReturn: RustBuffer,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            val uniffiObj = FfiConverterTypeSongProvider.handleMap.get(uniffiHandle)
            val makeCall = {
                uniffiObj.songFile(
                    FfiConverterString.lift(songId),
                )
            }
            // A null result goes through the optional-string converter, so a missing file is
            // returned as a value.
            val writeReturn = { value: String? -> uniffiOutReturn.setValue(FfiConverterOptionalString.lower(value)) }
            uniffiTraitInterfaceCall(uniffiCallStatus, makeCall, writeReturn)
        }
    }
    object isAllowed: UniffiCallbackInterfaceSongProviderMethod2 {
        override fun callback(
            uniffiHandle: Long,
            peer: RustBuffer.ByValue,
            uniffiOutReturn: ByteByReference,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            val uniffiObj = FfiConverterTypeSongProvider.handleMap.get(uniffiHandle)
            val makeCall = {
                uniffiObj.isAllowed(
                    FfiConverterString.lift(peer),
                )
            }
            // The Boolean is lowered to a byte and written through the by-reference out-parameter.
            val writeReturn = { value: Boolean -> uniffiOutReturn.setValue(FfiConverterBoolean.lower(value)) }
            uniffiTraitInterfaceCall(uniffiCallStatus, makeCall, writeReturn)
        }
    }
    object log: UniffiCallbackInterfaceSongProviderMethod3 {
        override fun callback(
            uniffiHandle: Long,
            line: RustBuffer.ByValue,
            uniffiOutReturn: Pointer,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            val uniffiObj = FfiConverterTypeSongProvider.handleMap.get(uniffiHandle)
            val makeCall = {
                uniffiObj.log(
                    FfiConverterString.lift(line),
                )
            }
            // log returns Unit, so nothing is written to uniffiOutReturn.
            val writeReturn = { _: Unit -> Unit }
            uniffiTraitInterfaceCall(uniffiCallStatus, makeCall, writeReturn)
        }
    }
    object uniffiFree: UniffiCallbackInterfaceFree {
        override fun callback(handle: Long) {
            // Runs when native code releases a handle and removes that handle's entry from the
            // map.
            FfiConverterTypeSongProvider.handleMap.remove(handle)
        }
    }
    object uniffiClone: UniffiCallbackInterfaceClone {
        override fun callback(handle: Long): Long {
            // The native side keeps the handle returned by handleMap.clone as its own copy.
            return FfiConverterTypeSongProvider.handleMap.clone(handle)
        }
    }

    /**
     * The arguments follow the FieldOrder of the table type. The singleton keeps the callbacks
     * referenced after register, since JNA callbacks must not be collected while native code may
     * call them.
     */
    internal var vtable = UniffiVTableCallbackInterfaceSongProvider.UniffiByValue(
        uniffiFree,
        uniffiClone,
        catalog,
        songFile,
        isAllowed,
        log,
    )

    // Registers the foreign callback with the Rust side.
    internal fun register(lib: UniffiLib) {
        lib.uniffi_riffalong_sync_fn_init_callback_vtable_songprovider(vtable)
    }
}

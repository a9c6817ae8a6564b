/*
 * Wraps a native sync node behind a reference-counted handle so Kotlin code can call into the
 * native library without freeing the object while a call is still running. callCounter starts at
 * one for the owner's reference. Each call through callWithHandle adds one for its duration, and
 * destroy or close removes the owner's one; whichever decrement reaches zero runs the registered
 * UniffiCleanAction. Async methods create a native future with a cloned handle, then hand poll,
 * complete and free functions plus a lift converter to uniffiRustCallAsync. start builds an
 * instance, and shutdownAwait shuts it down and then closes it.
 */
package biz.evvifen.riffalong.sync.native_

import androidx.compose.runtime.internal.StabilityInferred
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

@StabilityInferred(parameters = 0)
@Suppress("NAME_SHADOWING")
open class SyncNode: Disposable, AutoCloseable,
    SyncNodeInterface {

    protected val handle: Long
    protected val cleanable: UniffiCleaner.Cleanable?

    private val wasDestroyed = AtomicBoolean(false)
    /**
     * Starts at 1 for the owner's reference. Once it reaches 0 it cannot rise again, because
     * callWithHandle refuses to increment from 0, so the cleanup branch is taken at most once.
     */
    private val callCounter = AtomicLong(1L)

    /**
     * Registers a cleanup action that holds only the raw handle. The cleanable is what destroy and
     * callWithHandle trigger when the count drops to zero.
     */
    internal constructor(withHandle: UniffiWithHandle, handle: Long) {
        this.handle = handle
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    /**
     * Builds a handle-less instance. With handle 0 and no cleanable, reaching zero frees nothing
     * natively, and uniffiCloneHandle throws.
     */
    internal constructor(noHandle: NoHandle) {
        this.handle = 0L
        this.cleanable = null
    }

    val uniffiIsDestroyed: Boolean
        get() = this.wasDestroyed.get()

    override fun destroy() {
        // The compare-and-set lets repeated destroy or close calls drop the owner's count only
        // once. With no call in flight the count goes 1 -> 0 and the object is cleaned now. With
        // one call running it goes 2 -> 1, and that call's finally block does the cleaning.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            if (callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    @Synchronized
    override fun close() {
        this.destroy()
    }

    internal inline fun <R> callWithHandle(block: (handle: Long) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
                // For example, with the owner plus two running calls the count is 3 and becomes 4.
                // If destroy already drove it to 0, check throws IllegalStateException and the
                // block is not run.
                val c = this.callCounter.get()
            check(c != 0L) { "${this.javaClass.simpleName} object has already been destroyed" }
            check(c != Long.MAX_VALUE) { "${this.javaClass.simpleName} call counter would overflow" }
        } while (!this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the handle being freed concurrently.
        try {
            // The block receives a freshly cloned handle rather than the stored one. The clone is
            // made while the count is held, so the native object cannot be freed during cloning.
            return block(this.uniffiCloneHandle())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                // When destroy ran during this call, this is the final decrement and frees the
                // native object here.
                cleanable?.clean()
            }
        }
    }

    // Use a static inner class instead of a closure so as not to accidentally
    // capture `this` as part of the cleanable's action.
    private class UniffiCleanAction(private val handle: Long) : Runnable {
        override fun run() {
            if (handle == 0.toLong()) {
                // Fake object created with `NoHandle`, don't try to free.
                return
            }
            uniffiRustCall(UniffiNullRustCallStatusErrorHandler) { status ->
                UniffiLib.uniffi_riffalong_sync_fn_free_syncnode(handle, status)
            }
        }
    }

    /**
     * Returns a new handle obtained from the native clone function for the same object. It throws
     * InternalException for instances built with NoHandle.
     */
    fun uniffiCloneHandle(): Long {
        if (handle == 0.toLong()) {
            throw InternalException("uniffiCloneHandle() called on NoHandle object");
        }
        return uniffiRustCall(UniffiNullRustCallStatusErrorHandler) { status ->
            UniffiLib.uniffi_riffalong_sync_fn_clone_syncnode(handle, status)
        }
    }

    companion object {
        @Throws(SyncException::class) suspend fun start(secretKey: ByteArray, provider: SongProvider)
        : SyncNode {
            // Lowers the key and the provider and starts a native constructor future that yields a
            // u64 handle. That value is lifted into a SyncNode, and failures are converted through
            // SyncException.ErrorHandler.
            return uniffiRustCallAsync(
                UniffiLib.uniffi_riffalong_sync_fn_constructor_syncnode_start(
                        FfiConverterByteArray.lower(secretKey),
                        FfiConverterTypeSongProvider.lower(provider),
                ),
                { future, callback, continuation -> UniffiLib.ffi_riffalong_sync_rust_future_poll_u64(future, callback, continuation) },
                { future, continuation -> UniffiLib.ffi_riffalong_sync_rust_future_complete_u64(future, continuation) },
                { future -> UniffiLib.ffi_riffalong_sync_rust_future_free_u64(future) },
                // lift function
                { FfiConverterTypeSyncNode.lift(it) },
                // Error FFI converter
                SyncException.ErrorHandler,
            )
        }

    }

    /**
     * Runs synchronously. A native error status is mapped to SyncException by the passed handler.
     */
    @Throws(SyncException::class)override fun addPeerAddress(`address`: String) =
        callWithHandle {
            uniffiRustCallWithError(SyncException.ErrorHandler) { status ->
                UniffiLib.uniffi_riffalong_sync_fn_method_syncnode_add_peer_address(it,
                    FfiConverterString.lower(`address`),status)
        }
    }
    
    /**
     * Lifts the returned native string. Unlike addPeerAddress, no SyncException handler is
     * supplied.
     */
    override fun address(): String =
        FfiConverterString.lift(
    callWithHandle {
            uniffiRustCall() { status ->
    UniffiLib.uniffi_riffalong_sync_fn_method_syncnode_address(it,status)
}
        }
    )
    /**
     * callWithHandle covers only the creation of the future: the count is released once the native
     * call returns, before polling starts. The buffer is lifted as an optional string, so null
     * means no value was reported.
     */
    override suspend fun connectionKind(peer: String): String? {
        return uniffiRustCallAsync(
        callWithHandle {
    UniffiLib.uniffi_riffalong_sync_fn_method_syncnode_connection_kind(
        it,
        FfiConverterString.lower(peer),
        )
},
            { future, callback, continuation ->
    UniffiLib.ffi_riffalong_sync_rust_future_poll_rust_buffer(
        future,
        callback,
        continuation,
        )
},
            { future, continuation ->
    UniffiLib.ffi_riffalong_sync_rust_future_complete_rust_buffer(
        future,
        continuation,
        )
},
            { future -> UniffiLib.ffi_riffalong_sync_rust_future_free_rust_buffer(future) },
            // lift function
            { FfiConverterOptionalString.lift(it) },
        // Error FFI converter
        UniffiNullRustCallStatusErrorHandler,
)
    }

    /**
     * The result buffer is lifted as a sequence of SongEntry values, and errors become
     * SyncException.
     */
    @Throws(SyncException::class)override suspend fun fetchCatalog(peer: String): List<SongEntry> {
        return uniffiRustCallAsync(
        callWithHandle {
    UniffiLib.uniffi_riffalong_sync_fn_method_syncnode_fetch_catalog(
        it,
        FfiConverterString.lower(peer),
        )
},
            { future, callback, continuation ->
    UniffiLib.ffi_riffalong_sync_rust_future_poll_rust_buffer(
        future,
        callback,
        continuation,
        )
},
            { future, continuation ->
    UniffiLib.ffi_riffalong_sync_rust_future_complete_rust_buffer(
        future,
        continuation,
        )
},
            { future -> UniffiLib.ffi_riffalong_sync_rust_future_free_rust_buffer(future) },
            // lift function
            { FfiConverterSequenceTypeSongEntry.lift(it) },
        // Error FFI converter
        SyncException.ErrorHandler,
)
    }

    /**
     * Lowers the three strings and the progress callback into one native future. The void future
     * is completed and freed, and the lift simply yields Unit.
     */
    @Throws(SyncException::class)override suspend fun fetchSong(
        peer: String,
        songId: String,
        dest: String,
        progress: TransferProgress): Unit {
        return uniffiRustCallAsync(
        callWithHandle {
    UniffiLib.uniffi_riffalong_sync_fn_method_syncnode_fetch_song(
        it,
        FfiConverterString.lower(peer),FfiConverterString.lower(songId),FfiConverterString.lower(dest),
        FfiConverterTypeTransferProgress.lower(progress),
        )
},
            { future, callback, continuation ->
    UniffiLib.ffi_riffalong_sync_rust_future_poll_void(
        future,
        callback,
        continuation,
        )
},
            { future, continuation ->
    UniffiLib.ffi_riffalong_sync_rust_future_complete_void(
        future,
        continuation,
        )
},
            { future -> UniffiLib.ffi_riffalong_sync_rust_future_free_void(future) },
            {
        Unit
    },
        // Error FFI converter
        SyncException.ErrorHandler,
)
    }


    
    override fun nodeId(): String =
        FfiConverterString.lift(
    callWithHandle {
            uniffiRustCall() { status ->
    UniffiLib.uniffi_riffalong_sync_fn_method_syncnode_node_id(it,status)
}
        }
    )
    /**
     * Errors use the null status handler rather than SyncException.
     */
    override suspend fun shutdown(): Unit {
        return uniffiRustCallAsync(
        callWithHandle {
    UniffiLib.uniffi_riffalong_sync_fn_method_syncnode_shutdown(
        it,
        )
},
            { future, callback, continuation ->
    UniffiLib.ffi_riffalong_sync_rust_future_poll_void(
        future,
        callback,
        continuation,
        )
},
            { future, continuation ->
    UniffiLib.ffi_riffalong_sync_rust_future_complete_void(
        future,
        continuation,
        )
},
            { future -> UniffiLib.ffi_riffalong_sync_rust_future_free_void(future) },
            {
        Unit
    },
        // Error FFI converter
        UniffiNullRustCallStatusErrorHandler,
)
    }

    /**
     * Shuts the node down, ignoring any failure, and closes it either way.
     */
    suspend fun shutdownAwait() {
        // runCatching also catches CancellationException, so close runs even if shutdown fails or
        // is cancelled.
        runCatching { shutdown() }
        close()
    }

    /**
     * The timeout is passed as an unsigned number of seconds. The i8 future result is lifted to
     * Boolean.
     */
    override suspend fun waitUntilOnline(seconds: UInt): Boolean {
        return uniffiRustCallAsync(
        callWithHandle {
    UniffiLib.uniffi_riffalong_sync_fn_method_syncnode_wait_until_online(
        it,
        FfiConverterUInt.lower(seconds),
        )
},
            { future, callback, continuation ->
    UniffiLib.ffi_riffalong_sync_rust_future_poll_i8(
        future,
        callback,
        continuation,
        )
},
            { future, continuation ->
    UniffiLib.ffi_riffalong_sync_rust_future_complete_i8(
        future,
        continuation,
        )
},
            { future -> UniffiLib.ffi_riffalong_sync_rust_future_free_i8(future) },
            // lift function
            { FfiConverterBoolean.lift(it) },
        // Error FFI converter
        UniffiNullRustCallStatusErrorHandler,
)
    }

}

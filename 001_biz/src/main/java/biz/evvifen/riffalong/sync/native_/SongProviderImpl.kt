package biz.evvifen.riffalong.sync.native_

open class SongProviderImpl: Disposable, AutoCloseable, SongProvider {

    protected val handle: Long
    protected val cleanable: UniffiCleaner.Cleanable?

    private val wasDestroyed = java.util.concurrent.atomic.AtomicBoolean(false)
    /**
     * Starts at 1 for the object's own reference: destroy drops it, and each call adds one and
     * drops one. Whoever brings it to 0 frees the native object.
     */
    private val callCounter = java.util.concurrent.atomic.AtomicLong(1)

    constructor(withHandle: UniffiWithHandle, handle: Long) {
        this.handle = handle
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    /**
     * This constructor can be used to instantiate a fake object. Any
     * attempt to actually use an object constructed this way will fail as there is no
     * connected Rust object.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(noHandle: NoHandle) {
        // Zero marks a fake object: cleanup skips it and uniffiCloneHandle throws.
        this.handle = 0
        this.cleanable = null
    }

    val uniffiIsDestroyed: Boolean
        get() = this.wasDestroyed.get()

    // Destroy and run any necessary finalizers.
    override fun destroy() {
        // compareAndSet makes repeated destroy calls do nothing, so the base count is dropped only
        // once.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            if (this.callCounter.decrementAndGet() == 0L) {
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
            val c = this.callCounter.get()
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            // Guards c + 1 below against wrapping to a negative count.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the handle being freed concurrently.
        try {
            // The block gets a fresh clone from uniffiCloneHandle, not the stored handle.
            return block(this.uniffiCloneHandle())
        } finally {
            // This decrement matches the increment performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    /**
     * Holds only the handle, not the wrapper, so registering it does not keep the wrapper
     * reachable.
     */
    private class UniffiCleanAction(private val handle: Long) : Runnable {
        override fun run() {
            if (handle == 0.toLong()) {
                // Fake object created with `NoHandle`, don't try to free.
                return
            }
            uniffiRustCall { status ->
                UniffiLib.uniffi_riffalong_sync_fn_free_songprovider(handle, status)
            }
        }
    }

    fun uniffiCloneHandle(): Long {
        if (handle == 0.toLong()) {
            throw InternalException("uniffiCloneHandle() called on NoHandle object");
        }
        return uniffiRustCall() { status ->
            UniffiLib.uniffi_riffalong_sync_fn_clone_songprovider(handle, status)
        }
    }

    
    @Throws()
    override fun `catalog`(): List<SongEntry> =
        
        callWithHandle {
    FfiConverterSequenceTypeSongEntry.lift(
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_riffalong_sync_fn_method_songprovider_catalog(
        it, _status)
}
    )
    }
    
    
    override fun `songFile`(`songId`: kotlin.String): kotlin.String? =
        
        callWithHandle {
    FfiConverterOptionalString.lift(
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_riffalong_sync_fn_method_songprovider_song_file(
        it, FfiConverterString.lower(`songId`),_status)
}
    )
    }
    
    
    override fun `isAllowed`(`peer`: kotlin.String): kotlin.Boolean =
        
        callWithHandle {
    FfiConverterBoolean.lift(
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_riffalong_sync_fn_method_songprovider_is_allowed(
        it, FfiConverterString.lower(`peer`),_status)
}
    )
    }
    
    
    override fun `log`(`line`: kotlin.String) =
        
        callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_riffalong_sync_fn_method_songprovider_log(
        it, FfiConverterString.lower(`line`),_status)
}
    }
    

    

    
    companion object
    
}

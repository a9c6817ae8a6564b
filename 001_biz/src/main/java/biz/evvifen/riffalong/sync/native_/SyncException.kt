/*
 * Errors for sync calls, made of three variants without a message and Failed, which carries a
 * reason. The companion handler rebuilds these variants from native error buffers.
 */
package biz.evvifen.riffalong.sync.native_

sealed class SyncException: Exception() {
    // Each variant is a nested class
    class Unreachable: SyncException() {
        override val message
            get() = ""
    }
    
    class NotAllowed: SyncException() {
        override val message
            get() = ""
    }
    
    class NotFound: SyncException() {
        override val message
            get() = ""
    }
    
    class Failed(
        val `reason`: kotlin.String) : SyncException() {
        /**
         * For reason "timeout", the message reads reason=timeout.
         */
        override val message
            get() = "reason=${ `reason` }"
    }
    

    /**
     * Serves as the error handler, so a failed native call status surfaces as one of these
     * variants.
     */
    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<SyncException> {
        override fun lift(error_buf: RustBuffer.ByValue): SyncException = FfiConverterTypeSyncError.lift(error_buf)
    }
}

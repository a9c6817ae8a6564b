package biz.evvifen.riffalong.sync.native_

import com.sun.jna.Callback
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.Structure
import com.sun.jna.ptr.ByteByReference
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

// The runtime half of the riffalong_sync binding: buffers, call status, handle maps, the native
// library, async calls and the converters. Values inside a buffer are big-endian.

/**
 * A byte buffer shared with the native side, laid out as { uint64 capacity; uint64 len; uint8* data }.
 * Its memory comes from the C allocator (malloc/free) on both sides: Kotlin allocates what it
 * lowers and frees what it lifts, so lowering and lifting never need the native library.
 */
@Structure.FieldOrder("capacity", "len", "data")
open class RustBuffer : Structure() {
    @JvmField var capacity: Long = 0
    @JvmField var len: Long = 0
    @JvmField var data: Pointer? = null

    class ByValue : RustBuffer(), Structure.ByValue

    /**
     * Copies other into this buffer and writes it through, as an out-return of a callback.
     */
    internal fun setValue(other: RustBuffer) {
        capacity = other.capacity
        len = other.len
        data = other.data
        write()
    }

    /**
     * The first len bytes; a buffer without data reads as empty.
     */
    internal fun asByteBuffer(): ByteBuffer =
        (data?.getByteBuffer(0, len) ?: ByteBuffer.allocate(0)).order(ByteOrder.BIG_ENDIAN)

    companion object {
        /**
         * A buffer of size bytes, len included. Size 0 gets no data at all.
         */
        internal fun alloc(size: Long): ByValue = ByValue().apply {
            if (size < 0 || size > Int.MAX_VALUE) throw InternalException("RustBuffer size out of range: $size")
            if (size > 0) {
                val peer = Native.malloc(size)
                if (peer == 0L) throw OutOfMemoryError("RustBuffer of $size bytes")
                data = Pointer(peer)
            }
            capacity = size
            len = size
        }

        internal fun free(buf: ByValue) {
            buf.data?.let { Native.free(Pointer.nativeValue(it)) }
        }
    }
}

/**
 * Set by every native call: code 0 is success, 1 an error in error_buf, 2 a panic whose message
 * may be in error_buf.
 */
@Structure.FieldOrder("code", "error_buf")
open class UniffiRustCallStatus : Structure() {
    @JvmField var code: Byte = UNIFFI_CALL_SUCCESS
    @JvmField var error_buf: RustBuffer.ByValue = RustBuffer.ByValue()
}

internal const val UNIFFI_CALL_SUCCESS = 0.toByte()
internal const val UNIFFI_CALL_ERROR = 1.toByte()
internal const val UNIFFI_CALL_UNEXPECTED_ERROR = 2.toByte()

class InternalException(message: String) : kotlin.Exception(message)

/**
 * Turns the error buffer of a failed call (code 1) into the exception to throw.
 */
interface UniffiRustCallStatusErrorHandler<E> {
    fun lift(error_buf: RustBuffer.ByValue): E
}

/**
 * For calls that declare no error: code 1 should not happen, and becomes an InternalException.
 */
internal object UniffiNullRustCallStatusErrorHandler : UniffiRustCallStatusErrorHandler<InternalException> {
    override fun lift(error_buf: RustBuffer.ByValue): InternalException {
        RustBuffer.free(error_buf)
        return InternalException("Unexpected CALL_ERROR")
    }
}

internal fun <E : kotlin.Exception> uniffiCheckCallStatus(errorHandler: UniffiRustCallStatusErrorHandler<E>, status: UniffiRustCallStatus) {
    when (status.code) {
        UNIFFI_CALL_SUCCESS -> return
        UNIFFI_CALL_ERROR -> throw errorHandler.lift(status.error_buf)
        UNIFFI_CALL_UNEXPECTED_ERROR -> {
            // The panic message is optional; an empty buffer still has to be freed.
            val message = FfiConverterString.lift(status.error_buf)
            throw InternalException(message.ifEmpty { "Rust panic" })
        }
        else -> throw InternalException("Unknown rust call status: ${status.code}")
    }
}

internal inline fun <U, E : kotlin.Exception> uniffiRustCallWithError(
    errorHandler: UniffiRustCallStatusErrorHandler<E>,
    callback: (UniffiRustCallStatus) -> U,
): U {
    val status = UniffiRustCallStatus()
    val returnValue = callback(status)
    uniffiCheckCallStatus(errorHandler, status)
    return returnValue
}

/**
 * A call that declares no error; any failure is raised as InternalException.
 */
internal inline fun <U> uniffiRustCall(
    errorHandler: UniffiRustCallStatusErrorHandler<InternalException> = UniffiNullRustCallStatusErrorHandler,
    callback: (UniffiRustCallStatus) -> U,
): U = uniffiRustCallWithError(errorHandler, callback)

/**
 * Runs a Kotlin callback for the native side. Any exception is reported through callStatus as
 * code 2 with its text, since the callback interfaces declare no errors.
 */
internal inline fun <T> uniffiTraitInterfaceCall(
    callStatus: UniffiRustCallStatus,
    makeCall: () -> T,
    writeReturn: (T) -> Unit,
) {
    try {
        writeReturn(makeCall())
    } catch (e: kotlin.Exception) {
        callStatus.code = UNIFFI_CALL_UNEXPECTED_ERROR
        callStatus.error_buf = FfiConverterString.lower(e.toString())
        callStatus.write()
    }
}

/**
 * Kotlin objects handed to the native side as u64 handles. Handles are odd, so they are never 0
 * and never collide with the even handles the native side makes.
 */
internal class UniffiHandleMap<T : Any> {
    private val map = ConcurrentHashMap<Long, T>()
    private val counter = AtomicLong(1L)

    fun insert(obj: T): Long {
        val handle = counter.getAndAdd(2L)
        map[handle] = obj
        return handle
    }

    /**
     * A second handle for the same object, freed on its own.
     */
    fun clone(handle: Long): Long = insert(get(handle))

    fun get(handle: Long): T = map[handle] ?: throw InternalException("UniffiHandleMap.get: Invalid handle")

    fun remove(handle: Long): T = map.remove(handle) ?: throw InternalException("UniffiHandleMap.remove: Invalid handle")
}

interface Disposable {
    fun destroy()
}

/**
 * Marks a wrapper made without a native object.
 */
object NoHandle

/**
 * Frees native objects whose wrappers became unreachable without being closed.
 */
class UniffiCleaner private constructor() {
    fun interface Cleanable {
        fun clean()
    }

    private val cleaner = java.lang.ref.Cleaner.create()

    fun register(value: Any, cleanUpTask: Runnable): Cleanable {
        val registered = cleaner.register(value, cleanUpTask)
        return Cleanable { registered.clean() }
    }

    companion object {
        internal fun create(): UniffiCleaner = UniffiCleaner()
    }
}

// Native callback types. Out-return pointers must not be null, even for methods returning nothing.

interface UniffiRustFutureContinuationCallback : Callback {
    fun callback(data: Long, pollResult: Byte)
}

interface UniffiCallbackInterfaceFree : Callback {
    fun callback(handle: Long)
}

interface UniffiCallbackInterfaceClone : Callback {
    fun callback(handle: Long): Long
}

interface UniffiCallbackInterfaceSongProviderMethod0 : Callback {
    fun callback(uniffiHandle: Long, uniffiOutReturn: RustBuffer, uniffiCallStatus: UniffiRustCallStatus)
}

interface UniffiCallbackInterfaceSongProviderMethod1 : Callback {
    fun callback(uniffiHandle: Long, songId: RustBuffer.ByValue, uniffiOutReturn: RustBuffer, uniffiCallStatus: UniffiRustCallStatus)
}

interface UniffiCallbackInterfaceSongProviderMethod2 : Callback {
    fun callback(uniffiHandle: Long, peer: RustBuffer.ByValue, uniffiOutReturn: ByteByReference, uniffiCallStatus: UniffiRustCallStatus)
}

interface UniffiCallbackInterfaceSongProviderMethod3 : Callback {
    fun callback(uniffiHandle: Long, line: RustBuffer.ByValue, uniffiOutReturn: Pointer, uniffiCallStatus: UniffiRustCallStatus)
}

interface UniffiCallbackInterfaceTransferProgressMethod0 : Callback {
    fun callback(uniffiHandle: Long, received: Long, total: Long, uniffiOutReturn: Pointer, uniffiCallStatus: UniffiRustCallStatus)
}

/**
 * The native library riffalong_sync (libriffalong_sync.so on Linux), bound on first use of this
 * object, when the callback tables are registered too. Converters and buffers never touch it.
 */
internal object UniffiLib {
    val CLEANER: UniffiCleaner by lazy { UniffiCleaner.create() }

    init {
        Native.register(UniffiLib::class.java, "riffalong_sync")
        uniffiCallbackInterfaceSongProvider.register(this)
        uniffiCallbackInterfaceTransferProgress.register(this)
    }

    external fun uniffi_riffalong_sync_fn_clone_songprovider(handle: Long, uniffi_out_err: UniffiRustCallStatus): Long
    external fun uniffi_riffalong_sync_fn_free_songprovider(handle: Long, uniffi_out_err: UniffiRustCallStatus): Unit
    external fun uniffi_riffalong_sync_fn_init_callback_vtable_songprovider(vtable: UniffiVTableCallbackInterfaceSongProvider): Unit
    external fun uniffi_riffalong_sync_fn_method_songprovider_catalog(ptr: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue
    external fun uniffi_riffalong_sync_fn_method_songprovider_song_file(ptr: Long, songId: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue
    external fun uniffi_riffalong_sync_fn_method_songprovider_is_allowed(ptr: Long, peer: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): Byte
    external fun uniffi_riffalong_sync_fn_method_songprovider_log(ptr: Long, line: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): Unit
    external fun uniffi_riffalong_sync_fn_init_callback_vtable_transferprogress(vtable: UniffiVTableCallbackInterfaceTransferProgress): Unit
    external fun uniffi_riffalong_sync_fn_clone_syncnode(handle: Long, uniffi_out_err: UniffiRustCallStatus): Long
    external fun uniffi_riffalong_sync_fn_free_syncnode(handle: Long, uniffi_out_err: UniffiRustCallStatus): Unit
    external fun uniffi_riffalong_sync_fn_constructor_syncnode_start(secretKey: RustBuffer.ByValue, provider: Long): Long
    external fun uniffi_riffalong_sync_fn_method_syncnode_add_peer_address(ptr: Long, address: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): Unit
    external fun uniffi_riffalong_sync_fn_method_syncnode_address(ptr: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue
    external fun uniffi_riffalong_sync_fn_method_syncnode_connection_kind(ptr: Long, peer: RustBuffer.ByValue): Long
    external fun uniffi_riffalong_sync_fn_method_syncnode_fetch_catalog(ptr: Long, peer: RustBuffer.ByValue): Long
    external fun uniffi_riffalong_sync_fn_method_syncnode_fetch_song(ptr: Long, peer: RustBuffer.ByValue, songId: RustBuffer.ByValue, dest: RustBuffer.ByValue, progress: Long): Long
    external fun uniffi_riffalong_sync_fn_method_syncnode_node_id(ptr: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue
    external fun uniffi_riffalong_sync_fn_method_syncnode_shutdown(ptr: Long): Long
    external fun uniffi_riffalong_sync_fn_method_syncnode_wait_until_online(ptr: Long, seconds: Int): Long
    external fun ffi_riffalong_sync_rust_future_poll_u64(handle: Long, callback: UniffiRustFutureContinuationCallback, callbackData: Long): Unit
    external fun ffi_riffalong_sync_rust_future_complete_u64(handle: Long, uniffi_out_err: UniffiRustCallStatus): Long
    external fun ffi_riffalong_sync_rust_future_free_u64(handle: Long): Unit
    external fun ffi_riffalong_sync_rust_future_poll_rust_buffer(handle: Long, callback: UniffiRustFutureContinuationCallback, callbackData: Long): Unit
    external fun ffi_riffalong_sync_rust_future_complete_rust_buffer(handle: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue
    external fun ffi_riffalong_sync_rust_future_free_rust_buffer(handle: Long): Unit
    external fun ffi_riffalong_sync_rust_future_poll_void(handle: Long, callback: UniffiRustFutureContinuationCallback, callbackData: Long): Unit
    external fun ffi_riffalong_sync_rust_future_complete_void(handle: Long, uniffi_out_err: UniffiRustCallStatus): Unit
    external fun ffi_riffalong_sync_rust_future_free_void(handle: Long): Unit
    external fun ffi_riffalong_sync_rust_future_poll_i8(handle: Long, callback: UniffiRustFutureContinuationCallback, callbackData: Long): Unit
    external fun ffi_riffalong_sync_rust_future_complete_i8(handle: Long, uniffi_out_err: UniffiRustCallStatus): Byte
    external fun ffi_riffalong_sync_rust_future_free_i8(handle: Long): Unit
}

internal const val UNIFFI_RUST_FUTURE_POLL_READY = 0.toByte()

internal val uniffiContinuationHandleMap = UniffiHandleMap<CancellableContinuation<Byte>>()

/**
 * Polls rustFuture until it reports ready (0; 1 means poll again), then takes its result with
 * completeFunc and lifts it. The future is freed in every case.
 */
internal suspend fun <T, F, E : kotlin.Exception> uniffiRustCallAsync(
    rustFuture: Long,
    pollFunc: (Long, UniffiRustFutureContinuationCallback, Long) -> Unit,
    completeFunc: (Long, UniffiRustCallStatus) -> F,
    freeFunc: (Long) -> Unit,
    liftFunc: (F) -> T,
    errorHandler: UniffiRustCallStatusErrorHandler<E>,
): T {
    try {
        do {
            val pollResult = suspendCancellableCoroutine<Byte> { continuation ->
                pollFunc(rustFuture, uniffiRustFutureContinuationCallbackImpl, uniffiContinuationHandleMap.insert(continuation))
            }
        } while (pollResult != UNIFFI_RUST_FUTURE_POLL_READY)
        return liftFunc(uniffiRustCallWithError(errorHandler) { status -> completeFunc(rustFuture, status) })
    } finally {
        freeFunc(rustFuture)
    }
}

/**
 * Lowers a Kotlin value to what crosses the boundary, lifts it back, and reads or writes it
 * inside a buffer.
 */
interface FfiConverter<KotlinType, FfiType> {
    fun lift(value: FfiType): KotlinType

    fun lower(value: KotlinType): FfiType

    fun read(buf: ByteBuffer): KotlinType

    /**
     * At least the bytes write needs.
     */
    fun allocationSize(value: KotlinType): ULong

    fun write(value: KotlinType, buf: ByteBuffer)
}

/**
 * Types that cross as a whole buffer. Lifting frees the buffer.
 */
interface FfiConverterRustBuffer<KotlinType> : FfiConverter<KotlinType, RustBuffer.ByValue> {
    override fun lift(value: RustBuffer.ByValue): KotlinType {
        try {
            val buf = value.asByteBuffer()
            val item = read(buf)
            if (buf.hasRemaining()) throw InternalException("junk remaining in buffer after lifting")
            return item
        } finally {
            RustBuffer.free(value)
        }
    }

    override fun lower(value: KotlinType): RustBuffer.ByValue {
        val rbuf = RustBuffer.alloc(allocationSize(value).toLong())
        val buf = rbuf.asByteBuffer()
        write(value, buf)
        rbuf.len = buf.position().toLong()
        return rbuf
    }
}

object FfiConverterUInt : FfiConverter<UInt, Int> {
    override fun lift(value: Int): UInt = value.toUInt()

    override fun lower(value: UInt): Int = value.toInt()

    override fun read(buf: ByteBuffer): UInt = lift(buf.getInt())

    override fun allocationSize(value: UInt) = 4UL

    override fun write(value: UInt, buf: ByteBuffer) {
        buf.putInt(lower(value))
    }
}

object FfiConverterULong : FfiConverter<ULong, Long> {
    override fun lift(value: Long): ULong = value.toULong()

    override fun lower(value: ULong): Long = value.toLong()

    override fun read(buf: ByteBuffer): ULong = lift(buf.getLong())

    override fun allocationSize(value: ULong) = 8UL

    override fun write(value: ULong, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}

object FfiConverterBoolean : FfiConverter<Boolean, Byte> {
    override fun lift(value: Byte): Boolean = value.toInt() != 0

    override fun lower(value: Boolean): Byte = if (value) 1.toByte() else 0.toByte()

    override fun read(buf: ByteBuffer): Boolean = lift(buf.get())

    override fun allocationSize(value: Boolean) = 1UL

    override fun write(value: Boolean, buf: ByteBuffer) {
        buf.put(lower(value))
    }
}

/**
 * Alone, a string crosses as its bare UTF-8 bytes; inside a buffer it is an i32 byte count and
 * then the bytes.
 */
object FfiConverterString : FfiConverter<String, RustBuffer.ByValue> {
    override fun lift(value: RustBuffer.ByValue): String {
        try {
            val bytes = ByteArray(value.len.toInt())
            value.asByteBuffer().get(bytes)
            return bytes.toString(Charsets.UTF_8)
        } finally {
            RustBuffer.free(value)
        }
    }

    override fun lower(value: String): RustBuffer.ByValue {
        val bytes = value.toByteArray(Charsets.UTF_8)
        val rbuf = RustBuffer.alloc(bytes.size.toLong())
        rbuf.asByteBuffer().put(bytes)
        return rbuf
    }

    override fun read(buf: ByteBuffer): String {
        val bytes = ByteArray(buf.getInt())
        buf.get(bytes)
        return bytes.toString(Charsets.UTF_8)
    }

    // A UTF-16 unit takes at most 3 bytes in UTF-8.
    override fun allocationSize(value: String): ULong = 4UL + 3UL * value.length.toULong()

    override fun write(value: String, buf: ByteBuffer) {
        val bytes = value.toByteArray(Charsets.UTF_8)
        buf.putInt(bytes.size)
        buf.put(bytes)
    }
}

/**
 * An i32 byte count and then the bytes.
 */
object FfiConverterByteArray : FfiConverterRustBuffer<ByteArray> {
    override fun read(buf: ByteBuffer): ByteArray {
        val bytes = ByteArray(buf.getInt())
        buf.get(bytes)
        return bytes
    }

    override fun allocationSize(value: ByteArray): ULong = 4UL + value.size.toULong()

    override fun write(value: ByteArray, buf: ByteBuffer) {
        buf.putInt(value.size)
        buf.put(value)
    }
}

/**
 * A byte 0 for null, or 1 and then the string.
 */
object FfiConverterOptionalString : FfiConverterRustBuffer<String?> {
    override fun read(buf: ByteBuffer): String? =
        if (buf.get().toInt() == 0) null else FfiConverterString.read(buf)

    override fun allocationSize(value: String?): ULong =
        if (value == null) 1UL else 1UL + FfiConverterString.allocationSize(value)

    override fun write(value: String?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterString.write(value, buf)
        }
    }
}

/**
 * The fields in declaration order: songId, title, artist?, audioHash, tabHash?.
 */
object FfiConverterTypeSongEntry : FfiConverterRustBuffer<SongEntry> {
    override fun read(buf: ByteBuffer): SongEntry = SongEntry(
        FfiConverterString.read(buf),
        FfiConverterString.read(buf),
        FfiConverterOptionalString.read(buf),
        FfiConverterString.read(buf),
        FfiConverterOptionalString.read(buf),
    )

    override fun allocationSize(value: SongEntry): ULong =
        FfiConverterString.allocationSize(value.songId) +
            FfiConverterString.allocationSize(value.title) +
            FfiConverterOptionalString.allocationSize(value.artist) +
            FfiConverterString.allocationSize(value.audioHash) +
            FfiConverterOptionalString.allocationSize(value.tabHash)

    override fun write(value: SongEntry, buf: ByteBuffer) {
        FfiConverterString.write(value.songId, buf)
        FfiConverterString.write(value.title, buf)
        FfiConverterOptionalString.write(value.artist, buf)
        FfiConverterString.write(value.audioHash, buf)
        FfiConverterOptionalString.write(value.tabHash, buf)
    }
}

/**
 * An i32 count and then the entries.
 */
object FfiConverterSequenceTypeSongEntry : FfiConverterRustBuffer<List<SongEntry>> {
    override fun read(buf: ByteBuffer): List<SongEntry> = List(buf.getInt()) { FfiConverterTypeSongEntry.read(buf) }

    override fun allocationSize(value: List<SongEntry>): ULong =
        4UL + value.sumOf { FfiConverterTypeSongEntry.allocationSize(it) }

    override fun write(value: List<SongEntry>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach { FfiConverterTypeSongEntry.write(it, buf) }
    }
}

/**
 * An i32 variant number from 1 (Unreachable, NotAllowed, NotFound, Failed); Failed is followed by
 * its reason.
 */
object FfiConverterTypeSyncError : FfiConverterRustBuffer<SyncException> {
    override fun read(buf: ByteBuffer): SyncException = when (val variant = buf.getInt()) {
        1 -> SyncException.Unreachable()
        2 -> SyncException.NotAllowed()
        3 -> SyncException.NotFound()
        4 -> SyncException.Failed(FfiConverterString.read(buf))
        else -> throw InternalException("unknown SyncError variant $variant")
    }

    override fun allocationSize(value: SyncException): ULong = when (value) {
        is SyncException.Failed -> 4UL + FfiConverterString.allocationSize(value.reason)
        else -> 4UL
    }

    override fun write(value: SyncException, buf: ByteBuffer) {
        when (value) {
            is SyncException.Unreachable -> buf.putInt(1)
            is SyncException.NotAllowed -> buf.putInt(2)
            is SyncException.NotFound -> buf.putInt(3)
            is SyncException.Failed -> {
                buf.putInt(4)
                FfiConverterString.write(value.reason, buf)
            }
        }
    }
}

object FfiConverterTypeSyncNode : FfiConverter<SyncNode, Long> {
    override fun lift(value: Long): SyncNode = SyncNode(UniffiWithHandle, value)

    override fun lower(value: SyncNode): Long = value.uniffiCloneHandle()

    override fun read(buf: ByteBuffer): SyncNode = lift(buf.getLong())

    override fun allocationSize(value: SyncNode) = 8UL

    override fun write(value: SyncNode, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}

/**
 * A native-backed provider crosses as a clone of its handle; a Kotlin one is put in handleMap
 * and crosses as that odd handle.
 */
object FfiConverterTypeSongProvider : FfiConverter<SongProvider, Long> {
    internal val handleMap = UniffiHandleMap<SongProvider>()

    override fun lift(value: Long): SongProvider =
        if (value and 1L == 1L) handleMap.remove(value) else SongProviderImpl(UniffiWithHandle, value)

    override fun lower(value: SongProvider): Long =
        if (value is SongProviderImpl) value.uniffiCloneHandle() else handleMap.insert(value)

    override fun read(buf: ByteBuffer): SongProvider = lift(buf.getLong())

    override fun allocationSize(value: SongProvider) = 8UL

    override fun write(value: SongProvider, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}

/**
 * Only Kotlin implements TransferProgress: it crosses as a handle into handleMap.
 */
object FfiConverterTypeTransferProgress : FfiConverter<TransferProgress, Long> {
    internal val handleMap = UniffiHandleMap<TransferProgress>()

    override fun lift(value: Long): TransferProgress = handleMap.get(value)

    override fun lower(value: TransferProgress): Long = handleMap.insert(value)

    override fun read(buf: ByteBuffer): TransferProgress = lift(buf.getLong())

    override fun allocationSize(value: TransferProgress) = 8UL

    override fun write(value: TransferProgress, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}

/**
 * 32 random bytes from a strong source, for a node's secret key.
 */
fun generateSecretKey(): ByteArray = ByteArray(32).also { SecureRandom().nextBytes(it) }

/**
 * The file's content hash: SHA-256 of its bytes as lowercase hex, the same on every platform.
 */
fun hashFile(path: String): String {
    val sha = MessageDigest.getInstance("SHA-256")
    File(path).inputStream().use { input ->
        val buffer = ByteArray(65536)
        while (true) { val got = input.read(buffer); if (got < 0) break; sha.update(buffer, 0, got) }
    }
    return sha.digest().joinToString("") { "%02x".format(it) }
}

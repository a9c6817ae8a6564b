package biz.evvifen.riffalong.desktop

import com.sun.jna.Library
import com.sun.jna.Native

/**
 * Keeps the machine and display awake while the shell holds the assertion:
 * macOS via a `caffeinate -d` child process, Windows via
 * `SetThreadExecutionState` through JNA. Elsewhere kernel32 fails to load
 * and this no-ops. Callers must release it.
 */
object KeepAwake {
    private val kernel32: Kernel32? by lazy {
        runCatching { Native.load("kernel32", Kernel32::class.java) }.getOrNull()
    }
    private var caffeinate: Process? = null
    private var held = false

    /** Asserts (or releases) the keep-awake state. */
    fun set(on: Boolean) {
        if (isMac) {
            // Any earlier child is killed first, so repeated set(true) never leaves two caffeinate
            // processes running.
            caffeinate?.destroy()
            caffeinate = if (on) {
                runCatching {
                    // -d (display on), -w our pid: caffeinate exits with us.
                    ProcessBuilder(
                        "/usr/bin/caffeinate", "-d",
                        "-w", ProcessHandle.current().pid().toString(),
                    ).start()
                }.getOrNull()
            } else null
        } else {
            // ES_CONTINUOUS alone clears the system and display flags set by an earlier call.
            val flags = if (on) ES_CONTINUOUS or ES_SYSTEM_REQUIRED or ES_DISPLAY_REQUIRED else ES_CONTINUOUS
            val previous = kernel32?.SetThreadExecutionState(flags)
            // The call returns 0 on failure. A null result means kernel32 never loaded.
            held = on && previous != null && previous != 0
        }
    }

    /**
     * The screen stays on: the assertion is alive (macOS) or granted
     * (Windows) — false if the OS refused or it was never asked.
     */
    val holding: Boolean get() = if (isMac) caffeinate?.isAlive == true else held

    // SetThreadExecutionState flags (WinBase.h).
    private const val ES_SYSTEM_REQUIRED = 0x00000001
    private const val ES_DISPLAY_REQUIRED = 0x00000002
    /**
     * 0x80000000 is beyond Int range, so toInt keeps the bit pattern as Int.MIN_VALUE.
     */
    private const val ES_CONTINUOUS = 0x80000000.toInt()

    @Suppress("FunctionName")
    interface Kernel32 : Library {
        fun SetThreadExecutionState(flags: Int): Int
    }
}

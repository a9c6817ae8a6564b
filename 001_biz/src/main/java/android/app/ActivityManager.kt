/*
 * Reports host memory through an Android-shaped API, using free and total physical memory from the
 * JVM's operating-system bean.
 */
package android.app

import java.lang.management.ManagementFactory

class ActivityManager {
    fun getMemoryInfo(info: MemoryInfo) {
        val system = ManagementFactory.getOperatingSystemMXBean() as? com.sun.management.OperatingSystemMXBean
        // Without the extended bean interface, both figures fall back to Long.MAX_VALUE.
        info.availMem = system?.freeMemorySize ?: Long.MAX_VALUE
        info.totalMem = system?.totalMemorySize ?: Long.MAX_VALUE
    }

    class MemoryInfo {
        var availMem = 0L
        var totalMem = 0L
        var lowMemory = false
        var threshold = 0L
    }
}

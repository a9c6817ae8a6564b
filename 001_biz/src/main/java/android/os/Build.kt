/*
 * Fixed platform version constants; SDK_INT is pinned to 34, equal to UPSIDE_DOWN_CAKE.
 */
package android.os

object Build {
    object VERSION {
        const val SDK_INT = 34
    }

    object VERSION_CODES {
        const val Q = 29
        const val R = 30
        const val S = 31
        const val TIRAMISU = 33
        const val UPSIDE_DOWN_CAKE = 34
    }

    /**
     * Reads the os.name property again on every access.
     */
    val MODEL: String
        get() = System.getProperty("os.name") ?: "Desktop"
}

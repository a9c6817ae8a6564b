/*
 * Column name constant for a file's display name.
 */
package android.provider

object OpenableColumns {
    const val DISPLAY_NAME = "_display_name"
}

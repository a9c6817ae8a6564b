/*
 * Each getMainLooper call returns a new, stateless Looper instance.
 */
package android.os

class Looper private constructor() {
    companion object {
        fun getMainLooper(): Looper = Looper()
    }
}

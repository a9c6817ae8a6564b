/*
 * Resumes the continuation stored under data with the poll result, and removes its entry from
 * uniffiContinuationHandleMap.
 */
package biz.evvifen.riffalong.sync.native_

import kotlin.coroutines.resume

internal object uniffiRustFutureContinuationCallbackImpl: UniffiRustFutureContinuationCallback {
    override fun callback(data: Long, pollResult: Byte) {
        uniffiContinuationHandleMap.remove(data).resume(pollResult)
    }
}

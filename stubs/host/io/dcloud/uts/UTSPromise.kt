// Stand-in for the host runtime's promise: runs its executor at once; resolve or reject settles it from any thread.
package io.dcloud.uts

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

open class UTSPromise<T>(executor: (resolve: (T) -> Unit, reject: (Any?) -> Unit) -> Unit) {
    internal val result = CompletableDeferred<T>()

    init {
        executor({ result.complete(it) }, { result.completeExceptionally(it as? Throwable ?: Exception(it.toString())) })
    }
}

// Hands the promise's outcome to the host's JavaScript bridge.
fun <T> UTSPromise<T>.toDeferred(): Deferred<T> = result

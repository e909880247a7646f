/*
 * Runs a ping probe on the IO dispatcher and hands its Int? result to the callback registered
 * under requestId, removing that entry first so this job answers it at most once.
 */
package app.bridge

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ResultDispatchJob(
    private val owner: ProbeProcessRegistry,
    private val requestId: Long,
    private val key: String,
    private val host: String,
    private val count: Int,
    private val timeoutMs: Long
) {
    suspend fun dispatch() {
        val result = runCatching { withContext(Dispatchers.IO) { PingProbeCoroutine(owner, key, host, count, timeoutMs, null).invokeSuspend(Unit) as Int? } }
        val state = result.getOrNull()
        val error = result.exceptionOrNull()
        val callback = owner.pendingResults.remove(requestId)
        if (callback != null) {
            if (error == null) {
                callback.success(state)
                return
            }
            // A failed probe is still reported through success, with a null value.
            callback.success(null)
        }
    }
}

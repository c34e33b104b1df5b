package am.easysale.hub.ui

import am.easysale.hub.client.WindowsNamedPipeHubClient
import kotlinx.coroutines.delay

/**
 * Waits until the Hub named pipe is served by processId, so a pipe held by another process is not
 * taken for the started service.
 */
internal suspend fun waitForServicePipe(
    client: WindowsNamedPipeHubClient,
    processId: Long,
    timeoutMillis: Long = 15_000,
) {
    val deadline = System.nanoTime() + timeoutMillis * 1_000_000
    var otherOwner: Long? = null
    while (true) {
        val owner = client.serverProcessId()
        if (owner == processId) return
        if (owner != null) otherOwner = owner
        if (System.nanoTime() - deadline >= 0) break
        delay(100)
    }
    error(
        buildString {
            append("Hub Service did not open its named pipe within ${timeoutMillis / 1000} seconds.")
            if (otherOwner != null) append(" The pipe is held by another process ($otherOwner).")
        },
    )
}

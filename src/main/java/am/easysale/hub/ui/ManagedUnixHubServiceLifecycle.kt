/*
 * Makes sure the Hub Service is reachable on a Unix-like host and reports Ready or a Failure
 * message. For a packaged Mac executable it delegates to MacOsLaunchAgentController; otherwise it
 * launches and owns a child process. Every branch ends in waitForServiceSocket. close stops only
 * that child process.
 */
package am.easysale.hub.ui

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ManagedUnixHubServiceLifecycle(
    private val socketPath: Path,
    private val dataRoot: Path,
    private val serviceCommand: List<String>,
    private val environment: Map<String, String>,
    private val userHome: String,
    osName: String,
) : HubServiceLifecycle {
    /**
     * Computed once from the first command element. first() throws on an empty serviceCommand, so
     * construction needs at least one element.
     */
    private val packagedMac = isPackagedMacExecutable(serviceCommand.first(), osName)
    @Volatile
    private var companionProcess: Process? = null

    override suspend fun ensureRunning(): HubServiceLifecycleResult = withContext(Dispatchers.IO) {
        try {
            Files.createDirectories(dataRoot)
            if (packagedMac) {
                MacOsLaunchAgentController(
                    socketPath,
                    dataRoot,
                    serviceCommand,
                    environment,
                    userHome,
                ).ensureRunning()
            } else if (companionProcess?.isAlive != true && !isSocketListening(socketPath)) {
                // The socket is removed only after nothing answered on it, so a live service's
                // socket is never deleted. A live companion that is still starting is waited for,
                // not started twice.
                removeStaleSocket(socketPath)
                startCompanionProcess()
            }
            // Reached on every path, so an already-listening service, a companion still starting
            // and a fresh launch are all awaited the same way.
            waitForServiceSocket(socketPath)
            HubServiceLifecycleResult.Ready
        } catch (exception: Exception) {
            // A missing or blank message leaves only the fixed sentence.
            val detail = exception.message?.trim()?.takeIf(String::isNotBlank)
            HubServiceLifecycleResult.Failure(
                buildString {
                    append("Hub Service could not be started automatically.")
                    if (detail != null) {
                        append(" ")
                        append(detail)
                    }
                },
            )
        }
    }

    private fun startCompanionProcess() {
        // Output and errors are merged and appended to dataRoot/logs/hub-service.log, so earlier
        // runs' output is kept.
        val logFile = dataRoot.resolve("logs").also(Files::createDirectories)
            .resolve("hub-service.log")
        companionProcess = ProcessBuilder(serviceCommand)
            .redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.appendTo(logFile.toFile()))
            .start()
    }

    override fun close() {
        if (packagedMac) return
        val process = companionProcess ?: return
        // If the process has not exited within 2 seconds it is killed. runCatching swallows an
        // interrupted wait, and the reference is still cleared.
        process.destroy()
        runCatching {
            if (!process.waitFor(2, TimeUnit.SECONDS)) process.destroyForcibly()
        }
        companionProcess = null
    }
}

/*
 * Makes sure the Hub Service is running on Windows and reports Ready or a Failure message. An
 * installed Windows Service is preferred and started if stopped. Only when none is installed does
 * it reuse or launch its own companion process. In both cases the pipe client and the serving
 * process id go to waitForServicePipe. close stops only that companion, never the installed
 * service.
 */
package am.easysale.hub.ui

import am.easysale.hub.client.WindowsHubServiceController
import am.easysale.hub.client.WindowsNamedPipeHubClient
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ManagedWindowsHubServiceLifecycle(
    private val namedPipeId: String,
    private val companionDataRoot: Path,
    private val serviceCommand: List<String>,
) : HubServiceLifecycle {
    /**
     * One client serves both the pre-launch presence check and the wait for the pipe.
     */
    private val client = WindowsNamedPipeHubClient(namedPipeId, 250)
    private val serviceController = WindowsHubServiceController()

    @Volatile
    private var companionProcess: Process? = null

    override suspend fun ensureRunning(): HubServiceLifecycleResult = withContext(Dispatchers.IO) {
        try {
            val installedService = serviceController.query()
            if (installedService.installed) {
                // An installed but stopped service is started. A state that is still not running,
                // or has no process id, throws here, and the catch turns that into a Failure.
                val state = if (installedService.running) installedService else serviceController.ensureRunning()
                if (!state.running) error("Windows Service did not reach RUNNING state.")
                val processId = requireNotNull(state.processId) {
                    "Windows Service did not report a process id."
                }
                waitForServicePipe(client, processId)
                return@withContext HubServiceLifecycleResult.Ready
            }
            // A companion still alive from an earlier call is reused, so repeated calls do not
            // launch a second process.
            var process = companionProcess
            if (process == null || !process.isAlive) {
                // A dead process reference is dropped before a new one is launched.
                companionProcess = null
                // A pipe that exists before the companion starts belongs to some other process.
                require(!client.isServicePresent(50)) {
                    "A Hub named pipe already exists before the managed Service starts."
                }
                startCompanionProcess()
                // startCompanionProcess assigns the field or throws. Reading it back gives a
                // non-null local for the pid passed below.
                process = requireNotNull(companionProcess)
            }
            waitForServicePipe(client, process.pid())
            HubServiceLifecycleResult.Ready
        } catch (exception: Exception) {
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
        Files.createDirectories(companionDataRoot)
        val logFile = companionDataRoot.resolve("logs").also(Files::createDirectories)
            .resolve("hub-service.log")
        companionProcess = ProcessBuilder(serviceCommand)
            .redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.appendTo(logFile.toFile()))
            .apply {
                // The companion learns its pipe id and data directory only through these
                // variables. The pipe it opens is therefore the one the client waits on.
                environment()["EASYSALE_HUB_PIPE"] = namedPipeId
                environment()["EASYSALE_HUB_DATA_DIR"] = companionDataRoot.toString()
            }
            .start()
    }

    /**
     * During the installed-service path no process reference is set, so there is nothing to stop.
     */
    override fun close() {
        val process = companionProcess ?: return
        process.destroy()
        runCatching {
            if (!process.waitFor(2, TimeUnit.SECONDS)) process.destroyForcibly()
        }
        companionProcess = null
    }
}

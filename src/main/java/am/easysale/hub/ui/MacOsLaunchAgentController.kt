/*
 * Registers a per-user launchd LaunchAgent for the hub service and makes sure it runs.
 * ensureRunning renders the expected plist and compares it with the file on disk. When they
 * differ, it boots out a loaded agent and rewrites the file. It bootstraps the agent into the
 * user's gui domain when it is not loaded, and kickstarts it when the socket still is not
 * listening. Every launchctl call targets gui/<uid>, with the uid read from id -u.
 */
package am.easysale.hub.ui

import java.nio.charset.StandardCharsets
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.PosixFilePermissions

internal class MacOsLaunchAgentController(
    private val socketPath: Path,
    private val dataRoot: Path,
    private val serviceCommand: List<String>,
    private val environment: Map<String, String>,
    userHome: String,
) {
    /**
     * Absolute, normalized path to Library/LaunchAgents under userHome; the file name matches the
     * service label used in ensureRunning.
     */
    private val launchAgentPath = Path.of(
        userHome,
        "Library",
        "LaunchAgents",
        "am.easysale.hub.service.plist",
    ).toAbsolutePath().normalize()
    private val logDirectory = dataRoot.resolve("logs")
    private val stdoutPath = logDirectory.resolve("hub-service.out.log")
    private val stderrPath = logDirectory.resolve("hub-service.err.log")

    fun ensureRunning() {
        Files.createDirectories(launchAgentPath.parent)
        Files.createDirectories(logDirectory)

        val uid = currentUid()
        val guiTarget = "gui/$uid"
        // For uid 501 this gives gui/501/am.easysale.hub.service, the form that print, bootout and
        // kickstart take, while bootstrap takes only gui/501 plus the plist path.
        val serviceTarget = "$guiTarget/am.easysale.hub.service"
        val managedEnvironment = managedLaunchEnvironment(environment)

        val expectedPlist = renderMacOsLaunchAgentPlist(
            serviceLabel = "am.easysale.hub.service",
            serviceCommand = serviceCommand,
            environment = managedEnvironment,
            stdoutPath = stdoutPath,
            stderrPath = stderrPath,
        )

        // Null when the plist is missing or is not a regular file, which makes the comparison
        // below unequal and forces a write.
        val currentPlist = launchAgentPath
            .takeIf(Files::isRegularFile)
            ?.let(Files::readString)

        var loaded = isRegistered(serviceTarget)
        // A service already listening outside launchd is left alone.
        if (!loaded && isSocketListening(socketPath)) {
            return
        }

        if (currentPlist != expectedPlist) {
            // A loaded agent is booted out before its plist is replaced, and its socket is awaited
            // and cleared before bootstrapping again.
            if (loaded) {
                val stop = runCommand(listOf("/bin/launchctl", "bootout", serviceTarget))
                check(stop.exitCode == 0) { "Could not stop the previous Hub Service LaunchAgent: ${stop.output}" }
                loaded = false
                waitForSocketRelease(socketPath)
                removeStaleSocket(socketPath)
            }
            writeLaunchAgent(expectedPlist)
        }

        if (!loaded) {
            removeStaleSocket(socketPath)
            val bootstrap = runCommand(listOf("/bin/launchctl", "bootstrap", guiTarget, launchAgentPath.toString()))
            check(bootstrap.exitCode == 0) { "Could not register Hub Service with launchd: ${bootstrap.output}" }
            loaded = true
        }

        // kickstart -k restarts the job if it is already running, so a registered agent whose
        // socket is not listening gets a fresh start.
        if (loaded && !isSocketListening(socketPath)) {
            val kickstart = runCommand(listOf("/bin/launchctl", "kickstart", "-k", serviceTarget))
            check(kickstart.exitCode == 0) { "Could not start Hub Service with launchd: ${kickstart.output}" }
        }
    }

    private fun isRegistered(serviceTarget: String): Boolean =
        runCommand(listOf("/bin/launchctl", "print", serviceTarget)).exitCode == 0

    private fun currentUid(): String {
        val result = runCommand(listOf("/usr/bin/id", "-u"))
        check(result.exitCode == 0) { "Could not determine the current macOS user id: ${result.output}" }
        return result.output.trim().also {
            // Only digits are accepted, since the value is spliced into the launchctl target
            // string.
            require(it.matches(Regex("\\d+"))) { "Unexpected macOS user id: $it" }
        }
    }

    private fun writeLaunchAgent(content: String) {
        val temporary = launchAgentPath.resolveSibling("${launchAgentPath.fileName}.tmp")
        Files.writeString(
            temporary,
            content,
            StandardCharsets.UTF_8,
            StandardOpenOption.CREATE,
            StandardOpenOption.TRUNCATE_EXISTING,
            StandardOpenOption.WRITE,
        )

        try {
            Files.move(
                temporary,
                launchAgentPath,
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        } catch (_: AtomicMoveNotSupportedException) {
            Files.move(temporary, launchAgentPath, StandardCopyOption.REPLACE_EXISTING)
        }

        // A failure to set rw-r--r-- is ignored, for example on a file system without POSIX
        // attributes.
        runCatching {
            Files.setPosixFilePermissions(
                launchAgentPath,
                PosixFilePermissions.fromString("rw-r--r--"),
            )
        }
    }
}

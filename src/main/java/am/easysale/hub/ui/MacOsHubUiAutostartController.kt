/*
 * Turns UI autostart on by writing a LaunchAgent plist for the executable, with stdout and stderr
 * logs under logDirectory, and off by deleting that plist. The plist is first written to a temp
 * file in the same directory and then moved over the target.
 */
package am.easysale.hub.ui

import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption

internal class MacOsHubUiAutostartController(
    private val executable: Path,
    private val launchAgentPath: Path,
    private val logDirectory: Path,
) : HubUiAutostartController {
    override val supported: Boolean = true

    override fun setEnabled(enabled: Boolean) {
        if (!enabled) {
            Files.deleteIfExists(launchAgentPath)
            return
        }

        Files.createDirectories(launchAgentPath.parent)
        Files.createDirectories(logDirectory)

        val content = renderMacOsHubUiLaunchAgentPlist(
            executable = executable,
            stdoutPath = logDirectory.resolve("hub-ui.out.log"),
            stderrPath = logDirectory.resolve("hub-ui.err.log"),
        )
        // createTempFile already creates the file, so the write needs TRUNCATE_EXISTING but not
        // CREATE, and keeping it in the same directory lets the move be a rename.
        val temporary = Files.createTempFile(
            launchAgentPath.parent,
            "am.easysale.hub.ui",
            ".tmp",
        )

        try {
            Files.writeString(
                temporary,
                content,
                StandardCharsets.UTF_8,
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
            } catch (_: Exception) {
                // Repeats the move without ATOMIC_MOVE after any failure of the atomic attempt.
                Files.move(
                    temporary,
                    launchAgentPath,
                    StandardCopyOption.REPLACE_EXISTING,
                )
            }
        } finally {
            // Does nothing after a successful move; otherwise it removes the leftover temp file.
            Files.deleteIfExists(temporary)
        }
    }
}

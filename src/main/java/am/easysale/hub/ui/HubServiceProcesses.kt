package am.easysale.hub.ui

import java.io.IOException
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.channels.SocketChannel
import java.nio.file.Files
import java.nio.file.Path

/**
 * True for a macOS executable inside an app bundle, such as "/Applications/X.app/Contents/MacOS/X".
 */
internal fun isPackagedMacExecutable(path: String, osName: String): Boolean =
    osName.contains("mac", ignoreCase = true) && path.contains(".app/Contents/MacOS/")

/**
 * True when a connection to the Unix socket succeeds; a missing file or a refused connection is false.
 */
internal fun isSocketListening(socketPath: Path): Boolean {
    if (!Files.exists(socketPath)) return false
    return try {
        SocketChannel.open(StandardProtocolFamily.UNIX).use {
            it.connect(UnixDomainSocketAddress.of(socketPath))
        }
    } catch (_: IOException) {
        false
    }
}

internal fun removeStaleSocket(socketPath: Path) {
    Files.deleteIfExists(socketPath)
}

/**
 * Blocks until the socket accepts connections, polling every 100 ms.
 */
internal fun waitForServiceSocket(socketPath: Path, timeoutMillis: Long = 15_000) {
    val deadline = System.currentTimeMillis() + timeoutMillis
    while (!isSocketListening(socketPath)) {
        check(System.currentTimeMillis() < deadline) {
            "Hub Service did not open its socket at $socketPath within ${timeoutMillis / 1000} seconds."
        }
        Thread.sleep(100)
    }
}

/**
 * Blocks until nothing accepts connections on the socket, polling every 100 ms.
 */
internal fun waitForSocketRelease(socketPath: Path, timeoutMillis: Long = 10_000) {
    val deadline = System.currentTimeMillis() + timeoutMillis
    while (isSocketListening(socketPath)) {
        check(System.currentTimeMillis() < deadline) {
            "The previous Hub Service still listens at $socketPath after ${timeoutMillis / 1000} seconds."
        }
        Thread.sleep(100)
    }
}

/**
 * Runs the command to completion; stdout and stderr are merged into one output text.
 */
internal fun runCommand(command: List<String>): CommandResult {
    val process = ProcessBuilder(command).redirectErrorStream(true).start()
    val output = process.inputStream.bufferedReader().use { it.readText() }
    return CommandResult(process.waitFor(), output)
}

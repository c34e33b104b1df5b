/*
 * Exercises UnixSocketHubClient over a real Unix domain socket in a temporary directory. One test
 * runs a one-shot server on a background thread that reads a single request line and writes one
 * JSON reply line, then checks the exact request text and the decoded result. The other test
 * points the client at a path where nothing listens and expects an IOException.
 */
package am.easysale.hub.client

import am.easysale.hub.core.HubCommand
import am.easysale.hub.core.HubResult
import am.easysale.hub.core.ProductId
import java.io.IOException
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.Channels
import java.nio.channels.ServerSocketChannel
import java.nio.file.Files
import java.nio.file.Path
import kotlin.concurrent.thread
import kotlin.io.path.deleteRecursively
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.runBlocking

class UnixSocketHubClientTest {
    @Test
    fun `sends one JSON line and decodes the reply`() = withTempDir { dir ->
        val socket = dir.resolve("hub.sock")
        ServerSocketChannel.open(StandardProtocolFamily.UNIX).use { server ->
            server.bind(UnixDomainSocketAddress.of(socket))
            // The server thread writes request and the test reads it only after join, which makes
            // the write visible to the test thread.
            var request: String? = null
            val serverThread = thread {
                server.accept().use { channel ->
                    request = Channels.newInputStream(channel).bufferedReader().readLine()
                    channel.write(ByteBuffer.wrap("{\"type\":\"Accepted\",\"operationId\":\"op-1\"}\n".toByteArray()))
                }
            }
            val result = runBlocking {
                UnixSocketHubClient(socket).execute(HubCommand.Install(ProductId("easysale-pos")))
            }
            serverThread.join()
            assertEquals("""{"type":"Install","productId":"easysale-pos"}""", request)
            assertEquals(HubResult.Accepted("op-1"), result)
        }
    }

    @Test
    fun `a socket nobody listens on is an IOException`() = withTempDir { dir ->
        assertFailsWith<IOException> {
            // No server ever binds missing.sock, so the file does not exist when the client tries
            // to connect.
            runBlocking { UnixSocketHubClient(dir.resolve("missing.sock")).execute(HubCommand.ListProducts) }
        }
    }

    @OptIn(kotlin.io.path.ExperimentalPathApi::class)
    private fun withTempDir(block: (Path) -> Unit) {
        // A short base directory keeps the socket path within the small length limit of Unix
        // domain socket addresses, and finally removes the directory even when the block throws.
        val dir = Files.createTempDirectory(Path.of("/tmp"), "hub-client")
        try {
            block(dir)
        } finally {
            dir.deleteRecursively()
        }
    }
}

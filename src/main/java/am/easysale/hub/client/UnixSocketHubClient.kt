package am.easysale.hub.client

import am.easysale.hub.core.HubCommand
import am.easysale.hub.core.HubResult
import am.easysale.hub.core.HubWire
import java.io.IOException
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.Channels
import java.nio.channels.SocketChannel
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sends each command over a new Unix-domain socket connection to the Hub Service.
 */
class UnixSocketHubClient(private val socketPath: Path) : HubClient {
    override suspend fun execute(command: HubCommand): HubResult = withContext(Dispatchers.IO) {
        val reply = SocketChannel.open(StandardProtocolFamily.UNIX).use { channel ->
            channel.connect(UnixDomainSocketAddress.of(socketPath))
            val request = ByteBuffer.wrap((HubWire.encodeCommand(command) + "\n").toByteArray(Charsets.UTF_8))
            while (request.hasRemaining()) channel.write(request)
            channel.shutdownOutput()
            Channels.newInputStream(channel).readBytes().toString(Charsets.UTF_8)
        }
        val line = reply.lineSequence().first()
        if (line.isBlank()) throw IOException("Hub Service closed the connection without a reply.")
        HubWire.decodeResult(line)
    }
}

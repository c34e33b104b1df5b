package am.easysale.hub.client

import am.easysale.hub.core.HubCommand
import am.easysale.hub.core.HubResult
import am.easysale.hub.core.HubWire
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.WinBase
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinError
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.ptr.IntByReference
import java.io.ByteArrayOutputStream
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sends each command over a new connection to the Hub Service's named pipe `\\.\pipe\<pipeId>`.
 * timeoutMillis bounds the wait when every pipe instance is busy.
 */
class WindowsNamedPipeHubClient(pipeId: String, private val timeoutMillis: Int) : HubClient {
    private val pipeName = "\\\\.\\pipe\\$pipeId"
    private val kernel32 = Kernel32.INSTANCE

    override suspend fun execute(command: HubCommand): HubResult = withContext(Dispatchers.IO) {
        val handle = openPipe()
        val reply = try {
            val request = (HubWire.encodeCommand(command) + "\n").toByteArray(Charsets.UTF_8)
            if (!kernel32.WriteFile(handle, request, request.size, IntByReference(), null)) {
                throw win32Failure("WriteFile")
            }
            readToEnd(handle)
        } finally {
            kernel32.CloseHandle(handle)
        }
        val line = reply.lineSequence().first()
        if (line.isBlank()) throw IOException("Hub Service closed the connection without a reply.")
        HubWire.decodeResult(line)
    }

    /**
     * True when a pipe instance becomes available within timeoutMillis.
     */
    fun isServicePresent(timeoutMillis: Int): Boolean = kernel32.WaitNamedPipe(pipeName, timeoutMillis)

    /**
     * The id of the process serving the pipe, or null when the pipe can't be opened.
     */
    fun serverProcessId(): Long? {
        val handle = createFile()
        if (handle == WinBase.INVALID_HANDLE_VALUE) return null
        try {
            val processId = WinDef.ULONGByReference()
            if (!kernel32.GetNamedPipeServerProcessId(handle, processId)) {
                throw win32Failure("GetNamedPipeServerProcessId")
            }
            return processId.value.toLong()
        } finally {
            kernel32.CloseHandle(handle)
        }
    }

    /**
     * When every instance is busy, waits once for a free one and tries again.
     */
    private fun openPipe(): WinNT.HANDLE {
        var handle = createFile()
        if (handle == WinBase.INVALID_HANDLE_VALUE) {
            val error = kernel32.GetLastError()
            if (error != WinError.ERROR_PIPE_BUSY) throw win32Failure("CreateFile", error)
            if (!kernel32.WaitNamedPipe(pipeName, timeoutMillis)) throw win32Failure("WaitNamedPipe")
            handle = createFile()
            if (handle == WinBase.INVALID_HANDLE_VALUE) throw win32Failure("CreateFile")
        }
        return handle
    }

    private fun createFile(): WinNT.HANDLE = kernel32.CreateFile(
        pipeName,
        WinNT.GENERIC_READ or WinNT.GENERIC_WRITE,
        0,
        null,
        WinNT.OPEN_EXISTING,
        0,
        null,
    )

    /**
     * Reads until the service closes its end; ERROR_MORE_DATA only means a message-mode pipe had
     * more than one buffer.
     */
    private fun readToEnd(handle: WinNT.HANDLE): String {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(4096)
        val read = IntByReference()
        while (true) {
            if (!kernel32.ReadFile(handle, buffer, buffer.size, read, null)) {
                val error = kernel32.GetLastError()
                if (error == WinError.ERROR_BROKEN_PIPE) break
                if (error != WinError.ERROR_MORE_DATA) throw win32Failure("ReadFile", error)
            } else if (read.value == 0) {
                break
            }
            output.write(buffer, 0, read.value)
        }
        return output.toString(Charsets.UTF_8)
    }

    private fun win32Failure(function: String, error: Int = kernel32.GetLastError()) =
        IOException("$function failed for $pipeName (Win32 error $error).")
}

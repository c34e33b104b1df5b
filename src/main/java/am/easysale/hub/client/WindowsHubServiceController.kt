package am.easysale.hub.client

import com.sun.jna.platform.win32.W32Service
import com.sun.jna.platform.win32.W32ServiceManager
import com.sun.jna.platform.win32.Win32Exception
import com.sun.jna.platform.win32.WinError
import com.sun.jna.platform.win32.Winsvc

/**
 * processId is set only while the service is running.
 */
data class WindowsHubServiceState(val installed: Boolean, val running: Boolean, val processId: Long?)

/**
 * Queries and starts the installed Hub Windows Service through the Service Control Manager.
 */
class WindowsHubServiceController {
    fun query(): WindowsHubServiceState =
        withService(Winsvc.SERVICE_QUERY_STATUS) { service -> stateOf(service) } ?: NOT_INSTALLED

    /**
     * startService returns at once when the service is already running, and otherwise waits for
     * a non-pending state.
     */
    fun ensureRunning(): WindowsHubServiceState =
        withService(Winsvc.SERVICE_START or Winsvc.SERVICE_QUERY_STATUS) { service ->
            service.startService()
            stateOf(service)
        } ?: NOT_INSTALLED

    private fun stateOf(service: W32Service): WindowsHubServiceState {
        val status = service.queryStatus()
        val running = status.dwCurrentState == Winsvc.SERVICE_RUNNING
        return WindowsHubServiceState(true, running, if (running) status.dwProcessId.toLong() else null)
    }

    /**
     * Returns null when the service is not installed.
     */
    private fun <T> withService(access: Int, block: (W32Service) -> T): T? =
        W32ServiceManager(Winsvc.SC_MANAGER_CONNECT).use { manager ->
            val service = try {
                manager.openService(SERVICE_NAME, access)
            } catch (exception: Win32Exception) {
                if (exception.errorCode == WinError.ERROR_SERVICE_DOES_NOT_EXIST) return null
                throw exception
            }
            service.use(block)
        }

    private companion object {
        const val SERVICE_NAME = "EasySaleHubService"
        val NOT_INSTALLED = WindowsHubServiceState(installed = false, running = false, processId = null)
    }
}

package am.easysale.hub.ui

import com.sun.jna.Native
import com.sun.jna.platform.win32.WinNT

private const val TRAY_CALLBACK = 32769 // WM_APP + 1
private const val WM_CLOSE = 16
private const val WM_CONTEXTMENU = 123
private const val WM_LBUTTONUP = 514
private const val WM_LBUTTONDBLCLK = 515
private const val WM_RBUTTONUP = 517
private const val NIN_SELECT = 1024 // WM_USER
private const val NIN_KEYSELECT = 1025 // WM_USER + 1
private const val NIM_ADD = 0
private const val NIM_DELETE = 2
private const val NIM_SETVERSION = 4
private const val NOTIFYICON_VERSION_4 = 4

/**
 * Matches a case-insensitive substring, so any name containing windows qualifies.
 */
internal fun shouldUseNativeWindowsTray(osName: String): Boolean = osName.contains("windows", ignoreCase = true)

/**
 * Call straight after the failing Win32 function, before any other native call, so the reported
 * GetLastError belongs to it.
 */
internal fun checkWin32(success: Boolean, function: String, result: Int = 0) {
    check(success) { "$function returned $result; GetLastError=${Native.getLastError()}" }
}

internal fun <T : WinNT.HANDLE> requireWin32(handle: T?, function: String): T =
    requireNotNull(handle) { "$function returned NULL; GetLastError=${Native.getLastError()}" }

internal fun checkShell(success: Boolean, operation: String) {
    check(success) { "Shell_NotifyIconW($operation) returned 0" }
}

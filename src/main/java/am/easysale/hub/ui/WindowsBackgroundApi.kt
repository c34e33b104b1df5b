/*
 * Declares user32 entry points bound through JNA, with which a caller can read and replace a
 * window procedure and chain to the previous one. They also let it check that a window still
 * exists, read client and window rectangles in screen coordinates, and get per-window DPI and
 * DPI-scaled metrics. Finally, they can fill a rectangle through the window's device context,
 * which must be given back with ReleaseDC. DEFAULT_OPTIONS maps the calls to their Unicode
 * variants.
 */
package am.easysale.hub.ui

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.WinDef.HBRUSH
import com.sun.jna.platform.win32.WinDef.HDC
import com.sun.jna.platform.win32.WinDef.HWND
import com.sun.jna.platform.win32.WinDef.LPARAM
import com.sun.jna.platform.win32.WinDef.LRESULT
import com.sun.jna.platform.win32.WinDef.POINT
import com.sun.jna.platform.win32.WinDef.RECT
import com.sun.jna.platform.win32.WinDef.WPARAM
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions

internal interface WindowsBackgroundApi : StdCallLibrary {
    fun GetWindowLongPtrW(window: HWND, index: Int): Pointer?
    fun SetWindowLongPtrW(window: HWND, index: Int, value: Pointer): Pointer?
    fun CallWindowProcW(
        procedure: Pointer,
        window: HWND,
        message: Int,
        wParam: WPARAM,
        lParam: LPARAM
    ): LRESULT
    fun IsWindow(window: HWND): Boolean
    fun GetClientRect(window: HWND, rectangle: RECT): Boolean
    fun GetWindowRect(window: HWND, rectangle: RECT): Boolean
    fun ClientToScreen(window: HWND, point: POINT): Boolean
    fun GetDpiForWindow(window: HWND): Int
    fun GetSystemMetricsForDpi(index: Int, dpi: Int): Int
    fun GetWindowDC(window: HWND): HDC?
    fun ReleaseDC(window: HWND, dc: HDC): Int
    fun FillRect(dc: HDC, rectangle: RECT, brush: HBRUSH): Int

    companion object {
        /**
         * Lazy, so user32 is loaded only on first access of INSTANCE; if loading fails,
         * Native.load throws at that access, not when the interface is merely referenced.
         */
        val INSTANCE: WindowsBackgroundApi by lazy {
            Native.load("user32", WindowsBackgroundApi::class.java, W32APIOptions.DEFAULT_OPTIONS)
        }
    }
}

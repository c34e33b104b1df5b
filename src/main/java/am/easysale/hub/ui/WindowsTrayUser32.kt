/*
 * Binds the user32 calls a tray icon needs through JNA: building and showing a popup menu at the
 * cursor, bringing a window forward, posting messages, ending a menu and making an icon from
 * bitmaps. The library loads on first use of INSTANCE.
 */
package am.easysale.hub.ui

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.platform.win32.BaseTSD
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinGDI
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions

internal interface WindowsTrayUser32 : StdCallLibrary {
    fun CreatePopupMenu(): WinDef.HMENU?

    fun AppendMenuW(
        menu: WinDef.HMENU,
        flags: Int,
        itemId: BaseTSD.ULONG_PTR,
        text: WString
    ): Boolean

    /**
     * When flags include the return-command flag, the result is the chosen item id, or zero when
     * the menu is dismissed, which WindowsTrayCommand.fromId maps to null.
     */
    fun TrackPopupMenu(
        menu: WinDef.HMENU,
        flags: Int,
        x: Int,
        y: Int,
        reserved: Int,
        hWnd: WinDef.HWND,
        rect: Pointer?
    ): Int

    fun DestroyMenu(menu: WinDef.HMENU): Boolean

    fun GetCursorPos(point: WinDef.POINT): Boolean

    fun SetForegroundWindow(hWnd: WinDef.HWND): Boolean

    fun PostMessageW(
        hWnd: WinDef.HWND,
        message: Int,
        wParam: WinDef.WPARAM,
        lParam: WinDef.LPARAM
    ): Boolean

    fun EndMenu(): Boolean

    fun CreateIconIndirect(info: WinGDI.ICONINFO): WinDef.HICON?

    companion object {
        val INSTANCE: WindowsTrayUser32 by lazy {
            Native.load(
                "user32",
                WindowsTrayUser32::class.java,
                W32APIOptions.UNICODE_OPTIONS
            )
        }
    }
}

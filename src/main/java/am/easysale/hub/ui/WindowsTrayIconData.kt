/*
 * Mirrors the native record that Shell_NotifyIconW reads to add, change or remove a tray icon. JNA
 * lays the fields out in the FieldOrder sequence, which must match the native order. The Unicode
 * type mapper keeps that layout in step with the wide-character call.
 */
package am.easysale.hub.ui

import com.sun.jna.Library
import com.sun.jna.Structure
import com.sun.jna.TypeMapper
import com.sun.jna.platform.win32.Guid
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.win32.W32APIOptions

@Structure.FieldOrder(
    "cbSize",
    "hWnd",
    "uID",
    "uFlags",
    "uCallbackMessage",
    "hIcon",
    "szTip",
    "dwState",
    "dwStateMask",
    "szInfo",
    "uVersion",
    "szInfoTitle",
    "dwInfoFlags",
    "guidItem",
    "hBalloonIcon"
)
class WindowsTrayIconData : Structure(
    W32APIOptions.UNICODE_OPTIONS[Library.OPTION_TYPE_MAPPER] as TypeMapper
) {
    /**
     * The shell reads this to tell which record size it was given, so set it to size() before each
     * call.
     */
    @JvmField
    var cbSize: Int = 0

    @JvmField
    var hWnd: WinDef.HWND? = null

    @JvmField
    var uID: Int = 0

    @JvmField
    var uFlags: Int = 0

    @JvmField
    var uCallbackMessage: Int = 0

    @JvmField
    var hIcon: WinDef.HICON? = null

    /**
     * Marshalled inline as 128 UTF-16 units, so a tooltip fits at most 127 characters plus the
     * terminating zero.
     */
    @JvmField
    var szTip: CharArray = CharArray(128)

    @JvmField
    var dwState: Int = 0

    @JvmField
    var dwStateMask: Int = 0

    @JvmField
    var szInfo: CharArray = CharArray(256)

    @JvmField
    var uVersion: Int = 0

    @JvmField
    var szInfoTitle: CharArray = CharArray(64)

    @JvmField
    var dwInfoFlags: Int = 0

    @JvmField
    var guidItem: Guid.GUID = Guid.GUID()

    @JvmField
    var hBalloonIcon: WinDef.HICON? = null
}

package am.easysale.hub.ui

import com.sun.jna.platform.win32.WinDef.HWND

/** Windows 10 1903+ exposes the undocumented preferred-app-mode API used for native menus. */
internal fun supportsWindowsDarkMenu(major: Int, build: Int): Boolean =
    major == 10 && build >= 18_362

/**
 * Does nothing where supportsDarkMenu is false, so callers need no version check.
 */
internal fun applyWindowsNativeMenuTheme(window: HWND, dark: Boolean) {
    if (!WindowsNativeVersion.supportsDarkMenu) return
    WindowsMenuThemeFunctions.apply(window, dark)
}

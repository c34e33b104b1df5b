/*
 * Chooses a light or dark title bar from the hub theme and asks the desktop window manager to
 * apply it to an AWT window on Windows. The dark-mode choice resolves SYSTEM to the detected
 * setting. The apply step then sets the dark-mode attribute, retries with an older attribute id,
 * and reports success.
 */
package am.easysale.hub.ui

import com.sun.jna.Native
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.ptr.IntByReference
import java.awt.Window

private const val DWMWA_USE_IMMERSIVE_DARK_MODE = 20
private const val DWMWA_USE_IMMERSIVE_DARK_MODE_BEFORE_20H1 = 19

fun shouldUseDarkWindowsTitleBar(
    theme: HubThemeMode,
    systemDark: Boolean
): Boolean {
    return when (theme) {
        HubThemeMode.SYSTEM -> systemDark
        HubThemeMode.DARK -> true
        HubThemeMode.LIGHT -> false
    }
}

fun applyWindowsTitleBarTheme(
    window: Window,
    theme: HubThemeMode,
    systemDark: Boolean,
    osName: String = System.getProperty("os.name").orEmpty()
): Boolean {
    // On other systems it returns false before any native library is loaded.
    if (!osName.contains("windows", ignoreCase = true)) return false

    val useDarkTitleBar = shouldUseDarkWindowsTitleBar(theme, systemDark)

    return runCatching {
        // A window without a native peer has no handle yet, so this returns false; call again once
        // the window is displayable.
        if (!window.isDisplayable) return false

        val immersiveDarkMode = IntByReference(if (useDarkTitleBar) 1 else 0)
        val windowHandle = WinDef.HWND(Native.getComponentPointer(window))

        // Falls back to the older attribute id when the current one is rejected.
        val result = DwmApi.INSTANCE.DwmSetWindowAttribute(
            windowHandle,
            DWMWA_USE_IMMERSIVE_DARK_MODE,
            immersiveDarkMode.pointer,
            Int.SIZE_BYTES
        ).takeIf { it == 0 } ?: DwmApi.INSTANCE.DwmSetWindowAttribute(
            windowHandle,
            DWMWA_USE_IMMERSIVE_DARK_MODE_BEFORE_20H1,
            immersiveDarkMode.pointer,
            Int.SIZE_BYTES
        )

        // Zero is S_OK from either attempt; any other code, or an exception caught by runCatching,
        // gives false.
        if (result == 0) {
            window.repaint()
            true
        } else {
            false
        }
    }.getOrDefault(false)
}

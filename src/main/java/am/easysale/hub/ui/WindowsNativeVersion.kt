/*
 * Calls RtlGetVersion lazily on first property access, caching the result, and derives two feature
 * gates from its major and build numbers. A nonzero NTSTATUS throws and is not cached, so the next
 * access calls RtlGetVersion again. Example: major 10, build 17763 supports per-window DPI but not
 * dark menus.
 */
package am.easysale.hub.ui

import com.sun.jna.platform.win32.WinNT

/** Reads the actual NT version through RtlGetVersion. */
internal object WindowsNativeVersion {
    private val version by lazy {
        WinNT.OSVERSIONINFOEX().also { info ->
            val status = WindowsThemeNtDll.INSTANCE.RtlGetVersion(info)
            check(status == 0) { "RtlGetVersion returned NTSTATUS=$status" }
        }
    }

    val supportsDarkMenu: Boolean
        get() = supportsWindowsDarkMenu(
            version.dwMajorVersion.toInt(),
            version.dwBuildNumber.toInt()
        )

    val supportsPerWindowDpi: Boolean
        get() = version.dwMajorVersion.toInt() == 10 && version.dwBuildNumber.toInt() >= 14_393
}

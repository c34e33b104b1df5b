/*
 * Binds ntdll's RtlGetVersion through JNA, loading the library lazily on first use; the call fills
 * the passed structure and returns an NTSTATUS, zero on success.
 */
package am.easysale.hub.ui

import com.sun.jna.Native
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions

internal interface WindowsThemeNtDll : StdCallLibrary {
    fun RtlGetVersion(versionInfo: WinNT.OSVERSIONINFOEX): Int

    companion object {
        val INSTANCE: WindowsThemeNtDll by lazy {
            Native.load("ntdll", WindowsThemeNtDll::class.java, W32APIOptions.UNICODE_OPTIONS)
        }
    }
}

/*
 * Binds two kernel32 functions through JNA: one returns the handle of a module already loaded in
 * the process, the other looks up an exported procedure in it. The library loads on first use of
 * INSTANCE.
 */
package am.easysale.hub.ui

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions

internal interface WindowsThemeKernel32 : StdCallLibrary {
    fun GetModuleHandleW(moduleName: WString): WinDef.HMODULE?

    fun GetProcAddress(moduleHandle: WinDef.HMODULE, procedureName: Pointer): Pointer?

    companion object {
        val INSTANCE: WindowsThemeKernel32 by lazy {
            Native.load(
                "kernel32",
                WindowsThemeKernel32::class.java,
                W32APIOptions.UNICODE_OPTIONS
            )
        }
    }
}

/*
 * Binds shell32's Shell_NotifyIconW through JNA, loading the library lazily on first use; each
 * call sends one message code with a tray icon record and returns whether the shell accepted it.
 */
package am.easysale.hub.ui

import com.sun.jna.Native
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions

internal interface WindowsTrayShell32 : StdCallLibrary {
    fun Shell_NotifyIconW(message: Int, data: WindowsTrayIconData): Boolean

    companion object {
        val INSTANCE: WindowsTrayShell32 by lazy {
            Native.load(
                "shell32",
                WindowsTrayShell32::class.java,
                W32APIOptions.UNICODE_OPTIONS
            )
        }
    }
}

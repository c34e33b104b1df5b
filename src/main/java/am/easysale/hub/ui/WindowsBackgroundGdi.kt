/*
 * Binds gdi32 solid-brush creation and deletion through JNA, loaded lazily on first access of
 * INSTANCE; each brush from CreateSolidBrush is freed with DeleteObject.
 */
package am.easysale.hub.ui

import com.sun.jna.Native
import com.sun.jna.platform.win32.WinDef.HBRUSH
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions

internal interface WindowsBackgroundGdi : StdCallLibrary {
    fun CreateSolidBrush(color: Int): HBRUSH?
    fun DeleteObject(brush: HBRUSH): Boolean

    companion object {
        val INSTANCE: WindowsBackgroundGdi by lazy {
            Native.load("gdi32", WindowsBackgroundGdi::class.java, W32APIOptions.DEFAULT_OPTIONS)
        }
    }
}

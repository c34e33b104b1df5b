/*
 * Binds the Windows dwmapi library through JNA so Kotlin code can call DwmSetWindowAttribute on a
 * native window handle.
 */
package am.easysale.hub.ui

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions

@Suppress("FunctionName", "FunctionParameterNaming")
internal interface DwmApi : StdCallLibrary {
    /**
     * Sends valueSize bytes at value for the numbered attribute; the returned Int is the native
     * HRESULT, zero meaning success.
     */
    fun DwmSetWindowAttribute(window: WinDef.HWND, attribute: Int, value: Pointer, valueSize: Int): Int

    companion object {
        val INSTANCE: DwmApi = Native.load(
            "dwmapi",
            DwmApi::class.java,
            W32APIOptions.DEFAULT_OPTIONS,
        )
    }
}

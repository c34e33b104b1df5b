/*
 * Resolves three uxtheme exports by ordinal once, when the object is first accessed, and calls
 * them in a fixed order to switch a window's native menus between dark and light. If the module
 * handle or any ordinal is missing, initialization throws, and the JVM then refuses every later
 * use of the object.
 */
package am.easysale.hub.ui

import com.sun.jna.Function
import com.sun.jna.Native
import com.sun.jna.NativeLibrary
import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.platform.win32.WinDef.HWND

/** Undocumented uxtheme functions looked up by ordinal. */
internal object WindowsMenuThemeFunctions {
    // Only held so that uxtheme.dll is loaded before GetModuleHandleW.
    @Suppress("unused")
    private val library = NativeLibrary.getInstance("uxtheme")
    private val module = requireNotNull(WindowsThemeKernel32.INSTANCE.GetModuleHandleW(WString("uxtheme.dll")))
    private val preferredMode = ordinal(135)
    private val allowDarkWindow = ordinal(133)
    private val flushMenuThemes = ordinal(136)

    private fun ordinal(value: Int): Function {
        val address = requireNotNull(WindowsThemeKernel32.INSTANCE.GetProcAddress(module, Pointer.createConstant(value))) {
            "uxtheme ordinal $value is unavailable; GetLastError=${Native.getLastError()}"
        }
        // ALT_CONVENTION selects stdcall, the Win32 calling convention these exports use.
        return Function.getFunction(address, Function.ALT_CONVENTION)
    }

    fun apply(window: HWND, dark: Boolean) {
        preferredMode.invokeInt(arrayOf(if (dark) 2 else 3))
        allowDarkWindow.invokeVoid(arrayOf(window, if (dark) 1 else 0))
        flushMenuThemes.invokeVoid(emptyArray())
    }
}

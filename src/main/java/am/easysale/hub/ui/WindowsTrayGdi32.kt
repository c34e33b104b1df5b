/*
 * Binds gdi32's CreateBitmap through JNA, loading the library lazily on first use of INSTANCE, so
 * pixel data held in native memory can become a bitmap handle; null means creation failed.
 */
package am.easysale.hub.ui

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions

internal interface WindowsTrayGdi32 : StdCallLibrary {
    /**
     * bits must hold height rows of width pixels at bitsPixel bits each, so a 16 by 16 bitmap at
     * 32 bits needs 1024 bytes.
     */
    fun CreateBitmap(
        width: Int,
        height: Int,
        planes: Int,
        bitsPixel: Int,
        bits: Pointer
    ): WinDef.HBITMAP?

    companion object {
        val INSTANCE: WindowsTrayGdi32 by lazy {
            Native.load(
                "gdi32",
                WindowsTrayGdi32::class.java,
                W32APIOptions.UNICODE_OPTIONS
            )
        }
    }
}

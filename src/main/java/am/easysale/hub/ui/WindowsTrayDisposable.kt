/*
 * Closes the Windows native tray when its Compose disposable effect is disposed.
 */
package am.easysale.hub.ui

import androidx.compose.runtime.DisposableEffectResult

internal class WindowsTrayDisposable(
    private val nativeTray: WindowsNativeTray
) : DisposableEffectResult {
    override fun dispose() {
        nativeTray.close()
    }
}

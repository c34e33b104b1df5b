/*
 * Closes the Windows native window background, if any, when the effect is disposed.
 */
package am.easysale.hub.ui

import androidx.compose.runtime.DisposableEffectResult

internal class WindowsBackgroundDisposable(
    private val nativeBackground: WindowsWindowBackground?
) : DisposableEffectResult {
    override fun dispose() {
        nativeBackground?.close()
    }
}

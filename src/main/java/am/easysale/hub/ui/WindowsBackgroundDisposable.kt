package am.easysale.hub.ui

import androidx.compose.runtime.DisposableEffectResult

private class WindowsBackgroundDisposable(
    private val nativeBackground: WindowsWindowBackground?
) : DisposableEffectResult {
    /**
     * A null background is allowed; dispose then does nothing.
     */
    override fun dispose() {
        nativeBackground?.close()
    }
}

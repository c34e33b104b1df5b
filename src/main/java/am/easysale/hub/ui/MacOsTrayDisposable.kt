/*
 * Ties the macOS status item's lifetime to a Compose disposable effect.
 */
package am.easysale.hub.ui

import androidx.compose.runtime.DisposableEffectResult

internal class MacOsTrayDisposable(
    private val statusItem: MacOsAwtTray
) : DisposableEffectResult {
    override fun dispose() {
        statusItem.close()
    }
}

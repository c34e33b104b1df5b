/*
 * Autostart controller that reports no support: setEnabled(true) throws IllegalArgumentException,
 * while setEnabled(false) passes and does nothing.
 */
package am.easysale.hub.ui

internal object UnsupportedHubUiAutostartController : HubUiAutostartController {
    override val supported: Boolean = false
    override fun setEnabled(enabled: Boolean) = require(!enabled) {
        "Hub UI autostart is available only in the packaged macOS app"
    }
}

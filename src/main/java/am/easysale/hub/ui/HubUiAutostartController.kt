/*
 * Lets callers check whether autostart is supported and switch it on or off.
 */
package am.easysale.hub.ui

interface HubUiAutostartController {
    val supported: Boolean

    fun setEnabled(enabled: Boolean)
}

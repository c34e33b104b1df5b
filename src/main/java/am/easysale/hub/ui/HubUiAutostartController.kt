package am.easysale.hub.ui

/**
 * Callers see only the supported flag and setEnabled.
 */
interface HubUiAutostartController {
    val supported: Boolean

    fun setEnabled(enabled: Boolean)
}

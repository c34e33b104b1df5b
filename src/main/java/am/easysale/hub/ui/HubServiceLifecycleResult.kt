/*
 * Either the data-free singleton Ready, or a Failure carrying a message.
 */
package am.easysale.hub.ui

sealed interface HubServiceLifecycleResult {

    data object Ready : HubServiceLifecycleResult

    data class Failure(val message: String) : HubServiceLifecycleResult
}

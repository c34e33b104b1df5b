/*
 * Outcome of a self-update handoff: acknowledged, or failure with a message.
 */
package am.easysale.hub.ui

sealed interface SelfUpdateHandoffResult {
    data object Acknowledged : SelfUpdateHandoffResult
    data class Failure(val message: String) : SelfUpdateHandoffResult
}

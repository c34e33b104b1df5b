package am.easysale.hub.ui

/**
 * Acknowledged carries no data; only Failure carries a message.
 */
sealed interface SelfUpdateHandoffResult {
    data object Acknowledged : SelfUpdateHandoffResult
    data class Failure(val message: String) : SelfUpdateHandoffResult
}

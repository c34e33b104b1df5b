package am.easysale.hub.ui

sealed interface HubServiceLifecycleResult {

    /**
     * A data object gives the single Ready instance readable toString and equality.
     */
    data object Ready : HubServiceLifecycleResult

    data class Failure(val message: String) : HubServiceLifecycleResult
}

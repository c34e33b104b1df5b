package am.easysale.hub.core

import kotlinx.serialization.Serializable

/**
 * DONE and FAILED are terminal; HANDOFF waits for the hub UI to exit and acknowledge.
 */
@Serializable
enum class HubOperationPhase {
    QUEUED,
    DOWNLOADING,
    VERIFYING,
    STAGING,
    STOPPING,
    REMOVING,
    STARTING,
    HEALTH_CHECK,
    HANDOFF,
    DONE,
    FAILED,
}

@Serializable
data class HubOperationStatus(
    val operationId: String,
    val productId: ProductId,
    val phase: HubOperationPhase,
    val currentVersion: String? = null,
    val failureMessage: String? = null,
    val failureCode: String? = null,
)

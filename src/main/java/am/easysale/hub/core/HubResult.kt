package am.easysale.hub.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One reply from the Hub Service; on the wire the subtype is named in the "type" field.
 */
@Serializable
sealed interface HubResult {
    @Serializable
    @SerialName("ProductList")
    data class ProductList(val products: List<ProductStatus>) : HubResult

    @Serializable
    @SerialName("AutomaticUpdateSettingsResult")
    data class AutomaticUpdateSettingsResult(val mode: AutomaticUpdateMode) : HubResult

    @Serializable
    @SerialName("Accepted")
    data class Accepted(val operationId: String) : HubResult

    @Serializable
    @SerialName("OperationCompleted")
    data class OperationCompleted(val currentVersion: String) : HubResult

    @Serializable
    @SerialName("OperationStatusResult")
    data class OperationStatusResult(val operation: HubOperationStatus) : HubResult

    /**
     * code is a short machine-readable reason; message is the sentence shown to the user.
     */
    @Serializable
    @SerialName("Failure")
    data class Failure(val code: String? = null, val message: String? = null) : HubResult
}

package am.easysale.hub.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One request to the Hub Service; on the wire the subtype is named in the "type" field.
 */
@Serializable
sealed interface HubCommand {
    @Serializable
    @SerialName("ListProducts")
    data object ListProducts : HubCommand

    @Serializable
    @SerialName("GetAutomaticUpdateSettings")
    data object GetAutomaticUpdateSettings : HubCommand

    @Serializable
    @SerialName("SetAutomaticUpdateMode")
    data class SetAutomaticUpdateMode(val mode: AutomaticUpdateMode) : HubCommand

    @Serializable
    @SerialName("Install")
    data class Install(val productId: ProductId) : HubCommand

    @Serializable
    @SerialName("Update")
    data class Update(val productId: ProductId) : HubCommand

    @Serializable
    @SerialName("Repair")
    data class Repair(val productId: ProductId) : HubCommand

    @Serializable
    @SerialName("Uninstall")
    data class Uninstall(val productId: ProductId) : HubCommand

    @Serializable
    @SerialName("Rollback")
    data class Rollback(val productId: ProductId) : HubCommand

    @Serializable
    @SerialName("GetOperation")
    data class GetOperation(val operationId: String) : HubCommand

    @Serializable
    @SerialName("AcknowledgeSelfUpdateHandoff")
    data class AcknowledgeSelfUpdateHandoff(val operationId: String) : HubCommand
}

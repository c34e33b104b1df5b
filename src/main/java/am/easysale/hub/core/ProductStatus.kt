package am.easysale.hub.core

import kotlinx.serialization.Serializable

@Serializable
enum class InstallationState { NOT_INSTALLED, INSTALLED, BROKEN }

/**
 * One product as the Hub Service reports it. availableVersion is null when nothing is published;
 * packageAvailable is false when the published version has no package for this platform.
 */
@Serializable
data class ProductStatus(
    val productId: ProductId,
    val displayName: String,
    val state: InstallationState,
    val installedVersion: String? = null,
    val rollbackVersion: String? = null,
    val installationOrigin: String? = null,
    val availableVersion: String? = null,
    val packageAvailable: Boolean = true,
)

package am.easysale.hub.core

import kotlinx.serialization.Serializable

/**
 * Product ids come from the Hub Service; the UI names only the hub's own product.
 */
@Serializable
@JvmInline
value class ProductId(val value: String) {
    override fun toString(): String = value

    companion object {
        val EASYSALE_HUB = ProductId("easysale-hub")
    }
}

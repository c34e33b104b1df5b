/*
 * Outcome of loading products: either the product statuses or a failure message.
 */
package am.easysale.hub.ui

import am.easysale.hub.core.ProductStatus

sealed interface ProductLoadResult {
    data class Success(val products: List<ProductStatus>) : ProductLoadResult
    data class Failure(val message: String) : ProductLoadResult
}

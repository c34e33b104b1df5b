package am.easysale.hub.ui

import am.easysale.hub.core.ProductStatus

/** A product section with its products. */
data class ProductSectionItems(
    val section: ProductSection,
    val products: List<ProductStatus>
)

package am.easysale.hub.ui

import am.easysale.hub.core.HubResult
import am.easysale.hub.core.InstallationState
import am.easysale.hub.core.ProductStatus

/**
 * REPAIR for a BROKEN product, INSTALL when nothing is installed and a package is published for
 * this platform, UPDATE when that package is newer than the installed version, else null.
 */
internal fun primaryActionFor(product: ProductStatus): ProductPrimaryAction? {
    val published = product.availableVersion?.takeIf { product.packageAvailable }
    val installed = product.installedVersion
    return when {
        product.state == InstallationState.BROKEN -> ProductPrimaryAction.REPAIR
        product.state == InstallationState.NOT_INSTALLED -> published?.let { ProductPrimaryAction.INSTALL }
        published != null && installed != null && compareVersions(published, installed) > 0 ->
            ProductPrimaryAction.UPDATE
        else -> null
    }
}

/**
 * Compares dotted versions part by part, numerically where both parts are numbers, so 1.10.0 is
 * newer than 1.9.2.
 */
private fun compareVersions(left: String, right: String): Int {
    val leftParts = left.split('.', '-')
    val rightParts = right.split('.', '-')
    for (index in 0 until maxOf(leftParts.size, rightParts.size)) {
        val leftPart = leftParts.getOrElse(index) { "0" }
        val rightPart = rightParts.getOrElse(index) { "0" }
        val leftNumber = leftPart.toLongOrNull()
        val rightNumber = rightPart.toLongOrNull()
        val result = if (leftNumber != null && rightNumber != null) {
            leftNumber.compareTo(rightNumber)
        } else {
            leftPart.compareTo(rightPart)
        }
        if (result != 0) return result
    }
    return 0
}

/** The service's display name, or the product id when the name is blank. */
internal fun ProductStatus.productDisplayName(): String = displayName.ifBlank { productId.value }

/**
 * The service's own sentence; without one, a fixed sentence that names the failure code when there
 * is one.
 */
internal fun HubResult.Failure.serviceFailureMessage(): String =
    message?.trim()?.takeIf(String::isNotBlank)
        ?: ("Hub Service refused the request" + (code?.let { " ($it)." } ?: "."))

/** A sentence for a failed exchange with the service that keeps the cause's own message. */
internal fun Exception.connectionFailureMessage(): String {
    val detail = message?.trim()?.takeIf(String::isNotBlank) ?: this::class.java.simpleName
    return "Could not reach Hub Service: $detail"
}

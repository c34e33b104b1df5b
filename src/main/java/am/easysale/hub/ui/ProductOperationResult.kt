/*
 * Outcome of a product operation: success with a message, optional version and operation id, or
 * failure with a message.
 */
package am.easysale.hub.ui

sealed interface ProductOperationResult {
    data class Success(
        val message: String,
        val currentVersion: String? = null,
        val operationId: String? = null
    ) : ProductOperationResult

    data class Failure(val message: String) : ProductOperationResult
}

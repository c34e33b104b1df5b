package am.easysale.hub.ui

sealed interface ProductOperationResult {
    /**
     * Both optional fields default to null, so callers must handle their absence.
     */
    data class Success(
        val message: String,
        val currentVersion: String? = null,
        val operationId: String? = null
    ) : ProductOperationResult

    data class Failure(val message: String) : ProductOperationResult
}

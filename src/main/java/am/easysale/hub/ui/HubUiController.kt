/*
 * Turns HubClient command and response exchanges into UI-facing results for the automatic-update
 * setting, the self-update acknowledgement, the product list and product operations. Each public
 * method sends one HubCommand and maps the expected HubResult subtype to a success.
 * HubResult.Failure or any other subtype becomes a failure message, and thrown exceptions become
 * failures, while coroutine cancellation is rethrown. Product operations share executeOperation,
 * which finishes at once on OperationCompleted or, on Accepted, passes the operation id to
 * awaitOperation to poll GetOperation until DONE or FAILED. Only loadProducts retries, and the
 * class holds no mutable state between calls.
 */
package am.easysale.hub.ui

import am.easysale.hub.client.HubClient
import am.easysale.hub.core.AutomaticUpdateMode
import am.easysale.hub.core.HubCommand
import am.easysale.hub.core.HubOperationPhase
import am.easysale.hub.core.HubOperationStatus
import am.easysale.hub.core.HubResult
import am.easysale.hub.core.InstallationState
import am.easysale.hub.core.ProductId
import am.easysale.hub.core.ProductStatus
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import java.io.IOException

/**
 * The two constructor values affect only loadProducts: they set how many calls it makes and how
 * long it waits between consecutive calls.
 */
class HubUiController(
    private val client: HubClient,
    private val startupConnectionAttempts: Int = 3,
    private val startupRetryDelayMillis: Long = 250L
) {
    /**
     * At least one attempt is required because loadProducts ends with requireNotNull on the last
     * I/O failure. With zero attempts the loop would never run, and that check would throw.
     */
    init {
        require(startupConnectionAttempts > 0)
        require(startupRetryDelayMillis >= 0L)
    }

    /**
     * Both update-mode methods return the mode reported back in AutomaticUpdateSettingsResult, not
     * the mode passed in. After a set, the caller therefore sees the service's value.
     */
    suspend fun loadAutomaticUpdateMode(): AutomaticUpdateModeResult {
        return try {
            when (val result = client.execute(HubCommand.GetAutomaticUpdateSettings)) {
                is HubResult.AutomaticUpdateSettingsResult ->
                    AutomaticUpdateModeResult.Success(result.mode)

                is HubResult.Failure ->
                    AutomaticUpdateModeResult.Failure(result.serviceFailureMessage())

                else ->
                    AutomaticUpdateModeResult.Failure("Hub Service returned an unexpected response.")
            }
        } catch (cancellation: CancellationException) {
            // CancellationException is itself an Exception, so without this earlier catch the
            // general catch below would swallow coroutine cancellation and report it as a
            // connection failure.
            throw cancellation
        } catch (exception: Exception) {
            AutomaticUpdateModeResult.Failure(exception.connectionFailureMessage())
        }
    }

    suspend fun setAutomaticUpdateMode(mode: AutomaticUpdateMode): AutomaticUpdateModeResult {
        return try {
            // A set is expected to be answered with the same settings result type as a get, so
            // both methods share one mapping.
            when (val result = client.execute(HubCommand.SetAutomaticUpdateMode(mode))) {
                is HubResult.AutomaticUpdateSettingsResult ->
                    AutomaticUpdateModeResult.Success(result.mode)

                is HubResult.Failure ->
                    AutomaticUpdateModeResult.Failure(result.serviceFailureMessage())

                else ->
                    AutomaticUpdateModeResult.Failure("Hub Service returned an unexpected response.")
            }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (exception: Exception) {
            AutomaticUpdateModeResult.Failure(exception.connectionFailureMessage())
        }
    }

    /**
     * The result is Acknowledged only when the returned status echoes this operationId, belongs to
     * EASYSALE_HUB and is in phase DONE. A status failing any check gets one message, and any
     * other result type gets a different one.
     */
    suspend fun acknowledgeSelfUpdateHandoff(operationId: String): SelfUpdateHandoffResult {
        return try {
            when (
                val result = client.execute(
                    HubCommand.AcknowledgeSelfUpdateHandoff(operationId)
                )
            ) {
                is HubResult.OperationStatusResult -> {
                    val operation = result.operation
                    if (
                        operation.operationId == operationId &&
                        operation.productId == ProductId.EASYSALE_HUB &&
                        operation.phase == HubOperationPhase.DONE
                    ) {
                        SelfUpdateHandoffResult.Acknowledged
                    } else {
                        SelfUpdateHandoffResult.Failure(
                            "Hub Service returned an invalid self-update acknowledgement."
                        )
                    }
                }

                is HubResult.Failure ->
                    SelfUpdateHandoffResult.Failure(result.serviceFailureMessage())

                else ->
                    SelfUpdateHandoffResult.Failure(
                        "Hub Service returned an unexpected self-update acknowledgement."
                    )
            }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (exception: Exception) {
            SelfUpdateHandoffResult.Failure(exception.connectionFailureMessage())
        }
    }

    /**
     * With the defaults (3 attempts, 250 ms), three IOExceptions give calls at attempts 0, 1 and
     * 2, with delays after the first two only. That is 500 ms of waiting before the failure built
     * from the third exception is returned.
     */
    suspend fun loadProducts(): ProductLoadResult {
        var lastConnectionFailure: IOException? = null

        // Only I/O failures are retried; any other error ends the attempt immediately.
        repeat(startupConnectionAttempts) { attemptIndex ->
            try {
                // Any response, including a service Failure, returns at once; only a thrown
                // IOException leads to another attempt.
                return when (val result = client.execute(HubCommand.ListProducts)) {
                    is HubResult.ProductList -> ProductLoadResult.Success(result.products)
                    is HubResult.Failure -> ProductLoadResult.Failure(result.serviceFailureMessage())
                    else -> ProductLoadResult.Failure("Hub Service returned an unexpected response.")
                }
            } catch (exception: IOException) {
                // Only the most recent I/O error is kept; each new one overwrites the previous.
                lastConnectionFailure = exception
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (exception: Exception) {
                return ProductLoadResult.Failure(exception.connectionFailureMessage())
            }

            // The delay is skipped after the final attempt, so a total failure returns without an
            // extra wait.
            if (attemptIndex + 1 < startupConnectionAttempts) {
                delay(startupRetryDelayMillis)
            }
        }

        // This line is reached only when every attempt threw IOException, and init guarantees at
        // least one attempt, so lastConnectionFailure is set here.
        return ProductLoadResult.Failure(requireNotNull(lastConnectionFailure).connectionFailureMessage())
    }

    suspend fun runPrimaryAction(
        product: ProductStatus,
        onProgress: (HubOperationStatus) -> Unit = {}
    ): ProductOperationResult {
        // A null action is returned as a Failure without contacting the service.
        val action = primaryActionFor(product)
            ?: return ProductOperationResult.Failure(
                "No install, update or repair action is available for ${product.productDisplayName()}."
            )
        val command = when (action) {
            ProductPrimaryAction.INSTALL -> HubCommand.Install(product.productId)
            ProductPrimaryAction.UPDATE -> HubCommand.Update(product.productId)
            ProductPrimaryAction.REPAIR -> HubCommand.Repair(product.productId)
        }

        // The success message needs a version, so requireCurrentVersion is true. A polled DONE
        // status without a current version then becomes a Failure before the message lambda runs.
        return executeOperation(
            command = command,
            product = product,
            onProgress = onProgress,
            requireCurrentVersion = true
        ) { version ->
            val name = product.productDisplayName()
            "$name ${requireNotNull(version)} is ready."
        }
    }

    suspend fun runUninstall(
        product: ProductStatus,
        onProgress: (HubOperationStatus) -> Unit = {}
    ): ProductOperationResult {
        // The request is refused locally only when there is no installed version, no installation
        // origin and the state is not BROKEN. A BROKEN product with neither value recorded is
        // still sent to the service.
        if (
            product.installedVersion == null &&
            product.installationOrigin == null &&
            product.state != InstallationState.BROKEN
        ) {
            return ProductOperationResult.Failure("${product.productDisplayName()} is not installed.")
        }

        // requireCurrentVersion is false because the uninstall message ignores the version, and a
        // DONE status without one still counts as success.
        return executeOperation(
            command = HubCommand.Uninstall(product.productId),
            product = product,
            onProgress = onProgress,
            requireCurrentVersion = false
        ) {
            "${product.productDisplayName()} was uninstalled."
        }
    }

    suspend fun runRollback(
        product: ProductStatus,
        onProgress: (HubOperationStatus) -> Unit = {}
    ): ProductOperationResult {
        // Rollback is gated only on rollbackVersion being present. The command itself carries just
        // the product id, and the message reports whatever current version the service returns.
        if (product.rollbackVersion == null) {
            return ProductOperationResult.Failure(
                "No rollback version is available for ${product.productDisplayName()}."
            )
        }

        return executeOperation(
            command = HubCommand.Rollback(product.productId),
            product = product,
            onProgress = onProgress,
            requireCurrentVersion = true
        ) { version ->
            val name = product.productDisplayName()
            "$name rolled back to ${requireNotNull(version)}."
        }
    }

    /**
     * successMessage receives the current version reported by the service. An immediate
     * OperationCompleted yields a Success with a null operationId, while an Accepted operation
     * that is polled to completion yields a Success carrying its operation id.
     */
    private suspend fun executeOperation(
        command: HubCommand,
        product: ProductStatus,
        onProgress: (HubOperationStatus) -> Unit,
        requireCurrentVersion: Boolean,
        successMessage: (String?) -> String
    ): ProductOperationResult {
        // Any exception thrown while polling in awaitOperation also ends up in this catch and is
        // reported as a connection failure; a cancellation is passed on to the caller.
        return try {
            when (val result = client.execute(command)) {
                is HubResult.OperationCompleted ->
                    completedResult(
                        currentVersion = result.currentVersion,
                        operationId = null,
                        message = successMessage(result.currentVersion)
                    )

                is HubResult.Accepted ->
                    awaitOperation(
                        operationId = result.operationId,
                        product = product,
                        onProgress = onProgress,
                        requireCurrentVersion = requireCurrentVersion,
                        successMessage = successMessage
                    )

                is HubResult.Failure ->
                    ProductOperationResult.Failure(result.serviceFailureMessage())

                else ->
                    ProductOperationResult.Failure("Hub Service returned an unexpected response.")
            }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (exception: Exception) {
            ProductOperationResult.Failure(exception.connectionFailureMessage())
        }
    }

    private suspend fun awaitOperation(
        operationId: String,
        product: ProductStatus,
        onProgress: (HubOperationStatus) -> Unit,
        requireCurrentVersion: Boolean,
        successMessage: (String?) -> String
    ): ProductOperationResult {
        // Polls the operation until it reaches a terminal phase.
        while (true) {
            when (val result = client.execute(HubCommand.GetOperation(operationId))) {
                is HubResult.OperationStatusResult -> {
                    val operation = result.operation
                    // A status for a different operation id or product is rejected before
                    // onProgress is called, so the caller never sees progress from another
                    // request.
                    if (
                        operation.operationId != operationId ||
                        operation.productId != product.productId
                    ) {
                        return ProductOperationResult.Failure(
                            "Hub Service returned operation status for the wrong request."
                        )
                    }

                    // onProgress runs for every matching status, including the terminal DONE or
                    // FAILED one, before the result is returned.
                    onProgress(operation)

                    // Any phase other than DONE or FAILED waits 150 ms and polls again. The count
                    // of polls is not bounded here; polling ends on a terminal phase, a non-status
                    // result, an exception or cancellation.
                    when (operation.phase) {
                        HubOperationPhase.DONE -> {
                            val currentVersion = operation.currentVersion
                            // The version check applies only to polled completions. The
                            // OperationCompleted path in executeOperation passes its version
                            // straight to the message lambda.
                            if (requireCurrentVersion && currentVersion == null) {
                                return ProductOperationResult.Failure(
                                    "Hub Service completed the operation without a current version."
                                )
                            }
                            return completedResult(
                                currentVersion = currentVersion,
                                operationId = operationId,
                                message = successMessage(currentVersion)
                            )
                        }

                        HubOperationPhase.FAILED -> {
                            // A non-blank failureMessage is used as is. Otherwise, with
                            // failureCode "X" the text is "Hub operation failed (X).", and with no
                            // code it is "Hub operation failed".
                            val message = operation.failureMessage
                                ?.takeIf { it.isNotBlank() }
                                ?: ("Hub operation failed" +
                                    (operation.failureCode?.let { code -> " ($code)." } ?: ""))
                            return ProductOperationResult.Failure(message)
                        }

                        else -> delay(150L)
                    }
                }

                is HubResult.Failure ->
                    return ProductOperationResult.Failure(result.serviceFailureMessage())

                else ->
                    return ProductOperationResult.Failure(
                        "Hub Service returned an unexpected operation response."
                    )
            }
        }
    }

    /**
     * Shared by both completion paths; operationId is null when the service finished the command
     * without an accepted operation.
     */
    private fun completedResult(
        currentVersion: String?,
        operationId: String?,
        message: String
    ): ProductOperationResult.Success {
        return ProductOperationResult.Success(
            message = message,
            currentVersion = currentVersion,
            operationId = operationId
        )
    }
}

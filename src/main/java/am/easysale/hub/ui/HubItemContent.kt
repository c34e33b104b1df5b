/*
 * Renders one product row of a lazy list. It takes the product at the given index, derives the
 * card's flags from shared Compose state, and passes them with three callbacks to ProductCard. The
 * state holders are owned outside the class and shared by every row, so an operation on one
 * product disables the actions on all cards. The primary action hands the holders themselves to
 * runPrimaryAction. Rollback and uninstall requests only record the product as pending.
 */
package am.easysale.hub.ui

import am.easysale.hub.core.HubOperationStatus
import am.easysale.hub.core.ProductId
import am.easysale.hub.core.ProductStatus
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope

class HubItemContent(
    private val items: List<ProductStatus>,
    private val scope: CoroutineScope,
    private val serviceLifecycle: HubServiceLifecycle,
    private val controller: HubUiController,
    private val dataRoot: Path,
    private val onExitApplication: () -> Unit,
    private val strings: HubStrings,
    private val activeProductId: MutableState<ProductId?>,
    private val activeOperation: MutableState<HubOperationStatus?>,
    private val rollbackProductId: MutableState<ProductId?>,
    private val uninstallProductId: MutableState<ProductId?>,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val notice: MutableState<String?>,
    private val serviceConnected: MutableState<Boolean>,
    private val products: MutableState<List<ProductStatus>>,
    private val pendingRollbackProduct: MutableState<ProductStatus?>,
    private val pendingUninstallProduct: MutableState<ProductStatus?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must lie within items, or the list lookup throws.
        val product = items[index]
        // Example: if activeProductId holds product A, A's card gets isActive true and B's card
        // gets false, yet both cards get enabled false.
        val isActive = activeProductId.value == product.productId
        // Only an operation tied to this product reaches its card, so another product's running
        // operation yields null here.
        val operation =
            activeOperation.value?.takeIf { it.productId == product.productId }
        val isRollback =
            rollbackProductId.value == product.productId
        val isUninstall =
            uninstallProductId.value == product.productId
        // Actions are available only while no operation is running and nothing is loading.
        val enabled = activeProductId.value == null &&
            !loading.value
        // Keyed on product and the captured collaborators, so a new lambda is built when the row's
        // product changes. The MutableState holders need no key because the same holder objects
        // are passed and read only when the action runs.
        val onPrimaryAction =
            remember(
                scope,
                serviceLifecycle,
                controller,
                dataRoot,
                onExitApplication,
                strings,
                product,
            ) {
                {
                    runPrimaryAction(
                        scope,
                        loading,
                        activeProductId,
                        activeOperation,
                        rollbackProductId,
                        uninstallProductId,
                        error,
                        notice,
                        serviceLifecycle,
                        controller,
                        onExitApplication,
                        strings,
                        serviceConnected,
                        dataRoot,
                        products,
                        product,
                    )
                }
            }
        // Only stores the product as pending; nothing here starts a rollback or uninstall.
        val onRequestRollback =
            remember(product) { { pendingRollbackProduct.value = product } }
        val onRequestUninstall =
            remember(product) { { pendingUninstallProduct.value = product } }
        ProductCard(
            product,
            isActive,
            operation,
            isRollback,
            isUninstall,
            enabled,
            onPrimaryAction,
            onRequestRollback,
            onRequestUninstall,
        )
    }
}

/*
 * Wraps a screen refresh as a no-argument function object. Each call forwards the captured scope,
 * state holders, lifecycle, controller and strings to hubScreenRefresh.
 */
package am.easysale.hub.ui

import am.easysale.hub.core.ProductId
import am.easysale.hub.core.ProductStatus
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Implementing () -> Unit lets an instance serve as a plain refresh callback. The MutableState
 * holders are captured rather than their values, so each call sees the current state.
 */
internal class HubScreenRefreshAction(
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val activeProductId: MutableState<ProductId?>,
    private val error: MutableState<String?>,
    private val serviceLifecycle: HubServiceLifecycle,
    private val controller: HubUiController,
    private val strings: HubStrings,
    private val serviceConnected: MutableState<Boolean>,
    private val products: MutableState<List<ProductStatus>>,
) : () -> Unit {
    override fun invoke() {
        hubScreenRefresh(
            scope,
            loading,
            activeProductId,
            error,
            serviceLifecycle,
            controller,
            strings,
            serviceConnected,
            products,
        )
    }
}

/*
 * Holds either the AutomaticUpdateMode an operation produced or a failure message.
 */
package am.easysale.hub.ui

import am.easysale.hub.core.AutomaticUpdateMode

sealed interface AutomaticUpdateModeResult {

    data class Success(val mode: AutomaticUpdateMode) : AutomaticUpdateModeResult

    data class Failure(val message: String) : AutomaticUpdateModeResult
}

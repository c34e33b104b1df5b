package am.easysale.hub.ui

import am.easysale.hub.core.AutomaticUpdateMode

/**
 * Sealed, so a `when` over it must cover both Success and Failure.
 */
sealed interface AutomaticUpdateModeResult {

    data class Success(val mode: AutomaticUpdateMode) : AutomaticUpdateModeResult

    data class Failure(val message: String) : AutomaticUpdateModeResult
}

package am.easysale.hub.ui

/**
 * Internal, so it is visible only inside this compiled module.
 */
internal data class CommandResult(val exitCode: Int, val output: String)

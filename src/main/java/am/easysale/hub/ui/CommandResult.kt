/*
 * Pairs a finished command's integer exit code with its output as one string.
 */
package am.easysale.hub.ui

internal data class CommandResult(val exitCode: Int, val output: String)

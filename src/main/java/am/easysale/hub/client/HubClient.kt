package am.easysale.hub.client

import am.easysale.hub.core.HubCommand
import am.easysale.hub.core.HubResult

/**
 * Sends one command to the Hub Service and returns its reply. Runs off the UI thread and throws
 * IOException when the service can't be reached.
 */
interface HubClient {
    suspend fun execute(command: HubCommand): HubResult
}

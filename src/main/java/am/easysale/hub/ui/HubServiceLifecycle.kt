/*
 * ensureRunning suspends until it reports Ready or Failure; close comes from AutoCloseable.
 */
package am.easysale.hub.ui

interface HubServiceLifecycle : AutoCloseable {
    suspend fun ensureRunning(): HubServiceLifecycleResult

    override fun close()
}

package am.easysale.hub.ui

/**
 * AutoCloseable, so `use {}` calls close even when the block throws.
 */
interface HubServiceLifecycle : AutoCloseable {
    suspend fun ensureRunning(): HubServiceLifecycleResult

    override fun close()
}

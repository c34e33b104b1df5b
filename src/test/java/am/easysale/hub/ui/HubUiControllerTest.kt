/*
 * Checks primaryActionFor and how HubUiController talks to the service, with ScriptedHubClient
 * standing in for a socket. Each reply is a lambda, so a step can return a result or throw, and
 * the recorded commands show what was sent and how often. The tests cover retries when loading
 * products, polling an accepted operation to its end, turning failures into messages, and
 * acknowledging a self-update.
 */
package am.easysale.hub.ui

import am.easysale.hub.client.HubClient
import am.easysale.hub.core.HubCommand
import am.easysale.hub.core.HubOperationPhase
import am.easysale.hub.core.HubOperationStatus
import am.easysale.hub.core.HubResult
import am.easysale.hub.core.InstallationState
import am.easysale.hub.core.ProductId
import am.easysale.hub.core.ProductStatus
import java.io.IOException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** Answers each command with the next scripted reply and records what was sent. */
private class ScriptedHubClient(vararg replies: () -> HubResult) : HubClient {
    /**
     * Replies are used in order, and removeFirst throws on an empty deque, so a request beyond the
     * script fails the test.
     */
    private val replies = ArrayDeque(replies.toList())
    val commands = mutableListOf<HubCommand>()

    override suspend fun execute(command: HubCommand): HubResult {
        // The command is recorded before the reply runs, so a reply that throws still counts as a
        // sent command.
        commands += command
        return replies.removeFirst()()
    }
}

private val pos = ProductId("easysale-pos")

/**
 * With its defaults this is an installed product at 1.0.0 whose published 1.0.0 package exists,
 * which has no primary action.
 */
private fun product(
    state: InstallationState = InstallationState.INSTALLED,
    installed: String? = "1.0.0",
    available: String? = "1.0.0",
    packageAvailable: Boolean = true,
) = ProductStatus(pos, "EasySale POS", state, installed, null, null, available, packageAvailable)

/**
 * operationId defaults to op-1, which is also the id that the scripted Accepted replies hand out.
 */
private fun status(phase: HubOperationPhase, operationId: String = "op-1", version: String? = null, code: String? = null) =
    HubResult.OperationStatusResult(HubOperationStatus(operationId, pos, phase, version, failureCode = code))

class HubUiControllerTest {
    @Test
    fun `primary action follows the product's state and published version`() {
        assertEquals(ProductPrimaryAction.REPAIR, primaryActionFor(product(state = InstallationState.BROKEN)))
        assertEquals(
            ProductPrimaryAction.INSTALL,
            primaryActionFor(product(state = InstallationState.NOT_INSTALLED, installed = null)),
        )
        // published becomes null when packageAvailable is false, so a product that isn't installed
        // gets no INSTALL.
        assertNull(primaryActionFor(product(InstallationState.NOT_INSTALLED, null, "1.0.0", packageAvailable = false)))
        assertNull(primaryActionFor(product(InstallationState.NOT_INSTALLED, null, available = null)))
        // Versions compare by number, not as text.
        assertEquals(ProductPrimaryAction.UPDATE, primaryActionFor(product(installed = "1.9.2", available = "1.10.0")))
        // Here published 1.9.2 is compared with installed 1.10.0; the second parts give 9 against
        // 10, a negative result, so nothing is offered.
        assertNull(primaryActionFor(product(installed = "1.10.0", available = "1.9.2")))
        assertNull(primaryActionFor(product(installed = "1.1.0", available = "1.2.0", packageAvailable = false)))
    }

    @Test
    fun `loadProducts retries only connection failures`() = runBlocking {
        val client = ScriptedHubClient(
            { throw IOException("refused") },
            { throw IOException("still refused") },
            { HubResult.ProductList(listOf(product())) },
        )
        // With 3 as the second argument, two refused connections are followed by a third attempt,
        // and that attempt returns the list.
        assertEquals(ProductLoadResult.Success(listOf(product())), HubUiController(client, 3, 0).loadProducts())

        val exhausted = ScriptedHubClient({ throw IOException("first") }, { throw IOException("last") })
        val failure = HubUiController(exhausted, 2, 0).loadProducts() as ProductLoadResult.Failure
        // The failure keeps the text of the last exception, not the first.
        assertTrue("last" in failure.message, failure.message)

        val refused = ScriptedHubClient({ HubResult.Failure("BUSY", "Service is busy.") })
        // A Failure from the service is not retried: its message passes through unchanged, and
        // only one command is sent.
        assertEquals(ProductLoadResult.Failure("Service is busy."), HubUiController(refused, 3, 0).loadProducts())
        assertEquals(1, refused.commands.size)

        val broken = ScriptedHubClient({ throw IllegalStateException("bad reply") })
        // An exception other than IOException also ends at once in a Failure after a single
        // command.
        assertTrue(HubUiController(broken, 3, 0).loadProducts() is ProductLoadResult.Failure)
        assertEquals(1, broken.commands.size)
    }

    @Test
    fun `runPrimaryAction polls the operation until it is done`() = runBlocking {
        val client = ScriptedHubClient(
            { HubResult.Accepted("op-1") },
            { status(HubOperationPhase.DOWNLOADING) },
            { status(HubOperationPhase.DONE, version = "1.1.0") },
        )
        val seen = mutableListOf<HubOperationPhase>()
        // available 1.1.0 is newer than the installed 1.0.0, so the action is UPDATE; the callback
        // receives each polled status.
        val result = HubUiController(client).runPrimaryAction(product(available = "1.1.0")) { seen += it.phase }

        assertEquals(ProductOperationResult.Success("EasySale POS 1.1.0 is ready.", "1.1.0", "op-1"), result)
        assertEquals(listOf(HubOperationPhase.DOWNLOADING, HubOperationPhase.DONE), seen)
        // After Accepted, the id it returns is polled with GetOperation until DONE arrives, which
        // takes two polls here.
        assertEquals(
            listOf(HubCommand.Update(pos), HubCommand.GetOperation("op-1"), HubCommand.GetOperation("op-1")),
            client.commands,
        )
    }

    @Test
    fun `operations end in the failure they meet`() = runBlocking {
        // A FAILED phase ends the polling, and its failure code appears in the message.
        val failed = ScriptedHubClient({ HubResult.Accepted("op-1") }, { status(HubOperationPhase.FAILED, code = "CHECKSUM") })
        assertEquals(
            ProductOperationResult.Failure("Hub operation failed (CHECKSUM)."),
            HubUiController(failed).runPrimaryAction(product(state = InstallationState.BROKEN)),
        )

        // The status names op-2 while op-1 was accepted, so the result is a failure even though
        // the phase is DONE.
        val wrongOperation = ScriptedHubClient({ HubResult.Accepted("op-1") }, { status(HubOperationPhase.DONE, "op-2", "1.0.0") })
        assertEquals(
            ProductOperationResult.Failure("Hub Service returned operation status for the wrong request."),
            HubUiController(wrongOperation).runRollback(product().copy(rollbackVersion = "0.9.0")),
        )

        // A refusal without a message falls back to serviceFailureMessage's fixed sentence with
        // the code in brackets.
        val refused = ScriptedHubClient({ HubResult.Failure("NOT_INSTALLED", null) })
        assertEquals(
            ProductOperationResult.Failure("Hub Service refused the request (NOT_INSTALLED)."),
            HubUiController(refused).runUninstall(product()),
        )

        // Nothing is sent when the product offers no such action.
        val idle = ScriptedHubClient()
        // An empty script makes any execute call throw, so each call below has to fail without
        // sending a request.
        val controller = HubUiController(idle)
        assertTrue(controller.runPrimaryAction(product()) is ProductOperationResult.Failure)
        assertTrue(controller.runRollback(product()) is ProductOperationResult.Failure)
        assertTrue(controller.runUninstall(product(InstallationState.NOT_INSTALLED, installed = null)) is ProductOperationResult.Failure)
        assertTrue(idle.commands.isEmpty())
    }

    @Test
    fun `self-update acknowledgement must name the hub's own operation`() = runBlocking {
        // Only a DONE status that carries this operation id and the hub's own product id counts as
        // acknowledged.
        val done = HubOperationStatus("op-9", ProductId.EASYSALE_HUB, HubOperationPhase.DONE, "1.1.0")
        val client = ScriptedHubClient(
            { HubResult.OperationStatusResult(done) },
            { HubResult.OperationStatusResult(done.copy(productId = pos)) },
            { throw IOException("gone") },
        )
        val controller = HubUiController(client)
        assertEquals(SelfUpdateHandoffResult.Acknowledged, controller.acknowledgeSelfUpdateHandoff("op-9"))
        assertTrue(controller.acknowledgeSelfUpdateHandoff("op-9") is SelfUpdateHandoffResult.Failure)
        val failure = controller.acknowledgeSelfUpdateHandoff("op-9") as SelfUpdateHandoffResult.Failure
        // The thrown IOException becomes connectionFailureMessage's sentence with the cause's
        // text.
        assertEquals("Could not reach Hub Service: gone", failure.message)
    }
}

/*
 * Runs HubContent in a Compose UI test against a Python Hub Service script in stubs/.
 * ManagedUnixHubServiceLifecycle starts that script through env, which sets the data root, the
 * socket and a step setting for it. Each test goes through hubTest, which wraps the content in
 * key(generation) so that the restart callback rebuilds it from scratch, and which then closes the
 * lifecycle and deletes the data root. The tests wait for visible text, then query the service
 * directly through a UnixSocketHubClient on the same socket. ProductSectionsTest checks grouping
 * and status text with no service at all.
 */
package am.easysale.hub.ui

import am.easysale.hub.client.UnixSocketHubClient
import am.easysale.hub.core.AutomaticUpdateMode
import am.easysale.hub.core.HubCommand
import am.easysale.hub.core.HubResult
import am.easysale.hub.core.InstallationState
import am.easysale.hub.core.ProductId
import am.easysale.hub.core.ProductStatus
import androidx.compose.material.lightColors
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.v2.runComposeUiTest
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.deleteRecursively
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/**
 * The window's content as the program composes it, against the stand-in Hub Service in stubs/,
 * started as the companion process by the real Unix lifecycle.
 */
@OptIn(ExperimentalTestApi::class, ExperimentalPathApi::class)
class HubWindowContentTest {
    /**
     * Created along with the test class instance and deleted by hubTest once the block ends.
     */
    private val dataRoot: Path = Files.createTempDirectory("hub")
    private val socket = dataRoot.resolve("hub.sock")
    /**
     * env sets three variables and then runs python3 with the script's absolute path, so the
     * script sees this data root and socket.
     */
    private val lifecycle = ManagedUnixHubServiceLifecycle(
        socket,
        dataRoot,
        listOf(
            "env",
            "EASYSALE_HUB_DATA_DIR=$dataRoot",
            "EASYSALE_HUB_SOCKET=$socket",
            "EASYSALE_HUB_STUB_STEP_SECONDS=0.1",
            "python3",
            Path.of("stubs/hub_service.py").toAbsolutePath().toString(),
        ),
        emptyMap(),
        dataRoot.toString(),
        "Linux",
    )
    private val client = UnixSocketHubClient(socket)
    /**
     * This state is shared with HubContent, so the settings test can compare what
     * loadHubUiSettings reads back with what the UI holds.
     */
    private val uiSettings = mutableStateOf(HubUiSettings())
    /**
     * HubContent's exit callback sets this flag, and the self-update test waits for it.
     */
    private var exitRequested = false

    private fun hubTest(
        serviceLifecycle: HubServiceLifecycle = lifecycle,
        block: ComposeUiTest.(restart: () -> Unit) -> Unit,
    ) {
        // Incrementing generation changes the key, so Compose throws away the old HubContent and
        // its remembered state and composes a new one, much like a fresh start.
        val generation = mutableStateOf(0)
        try {
            runComposeUiTest {
                setContent {
                    key(generation.value) {
                        HubContent(
                            uiSettings, mutableStateOf(null), lightColors(), serviceLifecycle,
                            HubUiController(client), dataRoot, UnsupportedHubUiAutostartController,
                        ) { exitRequested = true }
                    }
                }
                block { generation.value++ }
            }
        } finally {
            // Runs whether the block passes or fails, so the started service and the temporary
            // directory do not outlive the test.
            lifecycle.close()
            dataRoot.deleteRecursively()
        }
    }

    /**
     * Polls the semantics tree for up to 15 s until at least one node shows the text; with
     * substring, a part of a node's text is enough.
     */
    private fun ComposeUiTest.awaitText(text: String, substring: Boolean = false) = waitUntil(timeoutMillis = 15_000) {
        onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    /** The list and the automatic update choice are both shown, so nothing moves under a click. */
    private fun ComposeUiTest.awaitLoaded() {
        awaitText("EasySale POS")
        awaitText("All updates")
    }

    private fun ComposeUiTest.scrollTo(text: String) {
        // onNode needs exactly one scrollable node, then scrolls it until a node with the text is
        // in view.
        onNode(hasScrollAction()).performScrollToNode(hasText(text))
    }

    /**
     * Goes to the service directly rather than through the UI, so a test can check what the
     * service now holds.
     */
    private fun service(command: HubCommand) = runBlocking { client.execute(command) }

    /**
     * first throws if the service lists no easysale-pos product.
     */
    private fun pos() = (service(HubCommand.ListProducts) as HubResult.ProductList).products
        .first { it.productId == ProductId("easysale-pos") }

    @Test
    fun `products load into their sections with their status`() = hubTest {
        awaitLoaded()
        onNodeWithText("Installed").assertExists()
        onAllNodesWithText("Update available").assertCountEquals(2)
        onNodeWithText("Available to install").assertExists()
        onNodeWithText("No package of EasySale Kiosk is available for this platform").assertExists()
        scrollTo("EasySale Back Office")
        // Back Office lies further down the list, so the list is scrolled before the two Not
        // published labels are counted.
        onAllNodesWithText("Not published").assertCountEquals(2)
        // The automatic update mode is read from the service, and a choice is stored there.
        onNodeWithText("All updates").performClick()
        // The choice reaches the service after the click returns, so the service is polled for up
        // to 5 s.
        waitUntil(timeoutMillis = 5_000) { service(HubCommand.GetAutomaticUpdateSettings) == HubResult.AutomaticUpdateSettingsResult(AutomaticUpdateMode.ALL) }
    }

    @Test
    fun `update, rollback and uninstall run with their phases and messages`() = hubTest {
        awaitLoaded()
        // The hub's own card comes first, so the second Update button is the POS one.
        onAllNodesWithText("Update")[1].performClick()
        // The phase text appears while the operation runs, before the result message.
        awaitText("Updating…")
        awaitText("EasySale POS was updated to 1.1.0.")
        assertEquals("1.1.0", pos().installedVersion)

        onNodeWithText("Roll back").performClick()
        onNodeWithText("Roll EasySale POS back from 1.1.0 to 1.0.0?").assertExists()
        // Cancel sends nothing, so after waitForIdle the service still reports 1.1.0.
        onNodeWithText("Cancel").performClick()
        waitForIdle()
        assertEquals("1.1.0", pos().installedVersion)
        onNodeWithText("Roll back").performClick()
        // With the dialog open, the second Roll back node is taken as its confirm button.
        onAllNodesWithText("Roll back")[1].performClick()
        awaitText("EasySale POS was rolled back to 1.0.0.")
        assertEquals("1.0.0", pos().installedVersion)

        // As with Update, index 1 is taken as the POS card's button.
        onAllNodesWithText("Uninstall")[1].performClick()
        // The dialog's confirm button is the third "Uninstall" on screen.
        onAllNodesWithText("Uninstall")[2].performClick()
        awaitText("EasySale POS was uninstalled.")
        assertEquals(InstallationState.NOT_INSTALLED, pos().state)
        // Once POS is NOT_INSTALLED, its primary action becomes Install.
        onNodeWithText("Install").performClick()
        awaitText("EasySale POS 1.1.0 was installed.")
    }

    @Test
    fun `a product whose files are gone is repaired`() = hubTest {
        awaitLoaded()
        // Removing the product's files under the data root leads the service to report it as
        // broken after a refresh; it then shows Needs attention, and primaryActionFor offers
        // REPAIR.
        dataRoot.resolve("products/easysale-pos").deleteRecursively()
        onNodeWithTag("refresh").performClick()
        awaitText("Needs attention")
        onNodeWithText("Repair").performClick()
        awaitText("EasySale POS 1.0.0 was repaired.")
        assertEquals(InstallationState.INSTALLED, pos().state)
    }

    @Test
    fun `a self-update hands off, exits and is acknowledged at the next start`() = hubTest { restart ->
        awaitLoaded()
        // Index 0 is the hub's own Update. The test expects the UI to ask to exit and to leave a
        // self-update-handoff file that holds the operation id.
        onAllNodesWithText("Update")[0].performClick()
        waitUntil(timeoutMillis = 15_000) { exitRequested }
        val operationId = Files.readString(dataRoot.resolve("self-update-handoff"))
        // Stopping the service and rebuilding the content imitates a new launch after the exit.
        lifecycle.close()
        restart()
        awaitText("EasySale Hub was updated to 1.1.0.")
        // After acknowledgement the handoff file must be gone, so the message would not be shown
        // again at a later start.
        assertFalse(Files.exists(dataRoot.resolve("self-update-handoff")))
        val operation = (service(HubCommand.GetOperation(operationId)) as HubResult.OperationStatusResult).operation
        assertEquals("1.1.0", operation.currentVersion)
    }

    @Test
    fun `a service that can't be started shows why`() = hubTest(
        ManagedUnixHubServiceLifecycle(socket, dataRoot, listOf(dataRoot.resolve("missing").toString()), emptyMap(), "", "Linux"),
    ) {
        awaitText("Hub Service could not be started automatically.", substring = true)
        onNodeWithText("Hub Service is unavailable.", substring = true).assertExists()
    }

    @Test
    fun `settings switch the language at once and are restored at the next start`() = hubTest {
        onNodeWithContentDescription("Settings").performClick()
        onNodeWithText("Start at login").assertExists()
        onNodeWithText("Русский").performClick()
        onNodeWithText("Тема").assertExists()
        onNodeWithText("Theme").assertDoesNotExist()
        // Chooses the dark theme, which the reloaded settings must hold as DARK.
        onNodeWithText("Тёмная").performClick()
        waitForIdle()

        val restored = mutableStateOf(HubUiSettings())
        // The file may be written after the clicks, so settings are reloaded until they equal the
        // in-memory value or 5 s pass.
        waitUntil(timeoutMillis = 5_000) {
            loadHubUiSettings(UnsupportedHubUiAutostartController, restored)
            restored.value == uiSettings.value
        }
        // Only theme and language changed; autoStart, openMinimized and minimizeToStatusBar keep
        // their defaults.
        assertEquals(HubUiSettings(HubThemeMode.DARK, HubLanguage.RUSSIAN), restored.value)
    }
}

class ProductSectionsTest {
    /**
     * Only INSTALLED products get 1.0.0 as the installed version, and each id doubles as the
     * display name.
     */
    private fun product(id: String, state: InstallationState, available: String?, packageAvailable: Boolean = true) =
        ProductStatus(ProductId(id), id, state, "1.0.0".takeIf { state == InstallationState.INSTALLED }, null, null, available, packageAvailable)

    @Test
    fun `products group by installation and publication and show their status`() {
        val broken = product("broken", InstallationState.BROKEN, null)
        val current = product("current", InstallationState.INSTALLED, "1.0.0")
        val offered = product("offered", InstallationState.NOT_INSTALLED, "2.0.0")
        val elsewhere = product("elsewhere", InstallationState.NOT_INSTALLED, "2.0.0", packageAvailable = false)
        val unpublished = product("unpublished", InstallationState.NOT_INSTALLED, null)

        // Sections come out as INSTALLED, AVAILABLE_TO_INSTALL and NOT_PUBLISHED, keeping input
        // order within each. BROKEN counts as installed, and a product without a platform package
        // is still listed as available.
        assertEquals(
            listOf(
                ProductSectionItems(ProductSection.INSTALLED, listOf(broken, current)),
                ProductSectionItems(ProductSection.AVAILABLE_TO_INSTALL, listOf(offered, elsewhere)),
                ProductSectionItems(ProductSection.NOT_PUBLISHED, listOf(unpublished)),
            ),
            productSections(listOf(broken, offered, current, unpublished, elsewhere)),
        )
        // A section with no products is left out rather than returned empty.
        assertEquals(listOf(ProductSection.AVAILABLE_TO_INSTALL), productSections(listOf(offered)).map { it.section })

        val strings = EnglishHubStrings
        assertEquals(
            listOf("Needs attention", "Up to date", "Not installed", "No package of elsewhere is available for this platform", "Not published"),
            listOf(broken, current, offered, elsewhere, unpublished).map { productStatusText(it, strings) },
        )
        // The same installed product with a newer published version reads Update available instead
        // of Up to date.
        assertEquals("Update available", productStatusText(current.copy(availableVersion = "1.2.0"), strings))
    }
}

/*
 * Starts the hub desktop app. main reads system properties and environment variables to pick the
 * platform, the service command, the pipe or socket address and the autostart controller, then
 * runs the Compose application inside the service lifecycle's use block, so the lifecycle is
 * closed once the application returns. HubWindow holds the settings, visibility and placement
 * state. It shows a native Windows tray, a macOS status item or a Compose tray when minimizing to
 * the status bar is on, and it hosts HubContent. HubContent switches between the products and
 * settings pages and sends settings changes through saveHubSettings, which updates state first and
 * writes on the IO dispatcher.
 */
package am.easysale.hub.ui

import am.easysale.hub.client.HubClient
import am.easysale.hub.client.UnixSocketHubClient
import am.easysale.hub.client.WindowsNamedPipeHubClient
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material.Colors
import androidx.compose.material.MaterialTheme
import androidx.compose.material.darkColors
import androidx.compose.material.lightColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.isTraySupported
import androidx.compose.ui.window.rememberWindowState
import java.awt.Dimension
import java.awt.Frame
import java.nio.file.Path
import javax.imageio.ImageIO
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Settings, all optional: EASYSALE_HUB_DATA_DIR (data root), EASYSALE_HUB_SOCKET (Unix socket,
 * default hub.sock under the data root), EASYSALE_HUB_PIPE (Windows pipe id) and
 * EASYSALE_HUB_SERVICE_COMMAND (the Hub Service command line, default the service executable beside
 * this one). Closing the application closes the service lifecycle, which stops a companion service.
 */
fun main() {
    val osName = System.getProperty("os.name").orEmpty()
    val environment = System.getenv()
    val userHome = System.getProperty("user.home")
    val windows = shouldUseNativeWindowsTray(osName)
    val dataRoot = hubDataRoot(environment, userHome)
    // Both the default service path and the packaged-macOS check are derived from this executable
    // path.
    val ownExecutable = ProcessHandle.current().info().command().orElse("")
    // A set command is split on runs of whitespace, so "svc --port 1" becomes [svc, --port, 1] and
    // a quoted argument is not kept whole. An unset or blank value falls back to the service
    // executable beside this one, with .exe on Windows.
    val serviceCommand = environment["EASYSALE_HUB_SERVICE_COMMAND"]?.trim()?.takeIf(String::isNotEmpty)
        ?.split(Regex("\\s+"))
        ?: listOf(
            Path.of(ownExecutable).resolveSibling(
                if (windows) "easysale-hub-service.exe" else "easysale-hub-service",
            ).toString(),
        )
    val pipeId = environment["EASYSALE_HUB_PIPE"]?.takeIf(String::isNotBlank) ?: "easysale-hub"
    // An unset or blank socket setting falls back to hub.sock under the data root, which is also
    // the default the lifecycle is given.
    val socketPath = environment["EASYSALE_HUB_SOCKET"]?.takeIf(String::isNotBlank)?.let(Path::of)
        ?: dataRoot.resolve("hub.sock")
    // Windows is managed through the pipe id; other systems use the socket path and also get the
    // environment, home and OS name.
    val serviceLifecycle: HubServiceLifecycle = if (windows) {
        ManagedWindowsHubServiceLifecycle(pipeId, dataRoot, serviceCommand)
    } else {
        ManagedUnixHubServiceLifecycle(socketPath, dataRoot, serviceCommand, environment, userHome, osName)
    }
    // The client is built from the same pipe id or socket path as the lifecycle above, so both
    // address the same service.
    val client: HubClient = if (windows) WindowsNamedPipeHubClient(pipeId, 5_000) else UnixSocketHubClient(socketPath)
    // Autostart is only offered for a packaged macOS executable, with a plist path under the
    // user's LaunchAgents and a logs folder under the data root; all other cases get the
    // unsupported controller.
    val autostartController = if (isPackagedMacExecutable(ownExecutable, osName)) {
        MacOsHubUiAutostartController(
            Path.of(ownExecutable),
            Path.of(userHome, "Library", "LaunchAgents", "am.easysale.hub.ui.plist"),
            dataRoot.resolve("logs"),
        )
    } else {
        UnsupportedHubUiAutostartController
    }

    serviceLifecycle.use {
        // With exitProcessOnExit false, application returns after exitApplication, so use can
        // close the lifecycle before the process ends.
        application(exitProcessOnExit = false) {
            HubWindow(osName, dataRoot, serviceLifecycle, HubUiController(client), autostartController)
        }
    }
    // Ends the JVM only after the lifecycle has been closed, whatever threads are still running.
    exitProcess(0)
}

/**
 * The hub's one window with its status-bar item. It stays hidden until the saved settings are
 * loaded, so "open minimized" takes effect at once.
 */
@Composable
private fun ApplicationScope.HubWindow(
    osName: String,
    dataRoot: Path,
    serviceLifecycle: HubServiceLifecycle,
    controller: HubUiController,
    autostartController: HubUiAutostartController,
) {
    val windows = shouldUseNativeWindowsTray(osName)
    val macOs = osName.contains("mac", ignoreCase = true)
    val uiSettings = remember { mutableStateOf(HubUiSettings()) }
    val settingsError = remember { mutableStateOf<String?>(null) }
    // Starts false, so nothing is shown until the settings load has decided how the window opens.
    val windowVisible = remember { mutableStateOf(false) }
    // Set once the first placement is done, whether that is an iconified start or the first
    // bring-to-front, so later visibility changes do not force focus again.
    val initialWindowPlacementApplied = remember { mutableStateOf(false) }
    val windowState = rememberWindowState(size = DpSize(560.dp, 720.dp))
    // Filled from the window's DisposableEffect, so openHub can raise the AWT window when called
    // from the tray.
    val hubWindow = remember { mutableStateOf<java.awt.Window?>(null) }
    val systemDark = isSystemInDarkTheme()
    val dark = shouldUseDarkWindowsTitleBar(uiSettings.value.theme, systemDark)
    // Keyed on dark, so the palette is rebuilt only when the theme flips.
    val colors = remember(dark) { if (dark) darkColors() else lightColors() }
    val strings = hubStrings(uiSettings.value.language)
    // Windows always counts as having a tray, because it uses its own native tray rather than the
    // Compose one.
    val trayAvailable = windows || isTraySupported
    val minimizeToTray = uiSettings.value.minimizeToStatusBar && trayAvailable
    val quit: () -> Unit = ::exitApplication
    val openHub: () -> Unit = {
        windowVisible.value = true
        windowState.isMinimized = false
        hubWindow.value?.toFront()
    }

    // Runs once per composition. Cases: openMinimized with a usable tray keeps the window hidden;
    // openMinimized without one shows it iconified; otherwise it is shown normally.
    LaunchedEffect(Unit) {
        loadHubSettings(autostartController, uiSettings, settingsError)
        val settings = uiSettings.value
        // For example, openMinimized=true and minimizeToStatusBar=false give isMinimized=true and
        // visible=true, and the placement is marked as done.
        if (settings.openMinimized && !(settings.minimizeToStatusBar && trayAvailable)) {
            // Starts iconified; that is the initial placement, so the first focus does not undo it.
            windowState.isMinimized = true
            initialWindowPlacementApplied.value = true
        }
        windowVisible.value = !(settings.openMinimized && settings.minimizeToStatusBar && trayAvailable)
    }

    if (minimizeToTray) {
        when {
            windows -> {
                // Keyed on strings, so a language change builds a new tray; the DisposableEffect
                // keyed on the tray closes the old one before installing the new one.
                val nativeTray = remember(strings) {
                    WindowsNativeTray(
                        hubTrayIconResourcePath("Windows"), strings.title, strings.openHub, strings.quit,
                        openHub, quit, initialDarkTheme = dark,
                    )
                }
                DisposableEffect(nativeTray) {
                    nativeTray.install()
                    WindowsTrayDisposable(nativeTray)
                }
                // A theme change only updates the existing tray instead of rebuilding it.
                LaunchedEffect(nativeTray, dark) { nativeTray.updateTheme(dark) }
            }
            // The status item is rebuilt whenever the strings change, and the returned disposable
            // closes the previous item.
            macOs -> DisposableEffect(strings) {
                val statusItem = MacOsAwtTray(strings.title, strings.openHub, strings.quit, openHub, quit)
                statusItem.install()
                MacOsTrayDisposable(statusItem)
            }
            else -> {
                // Loaded once; a missing resource leaves the image null, which is passed to the
                // painter as is.
                val icon = remember {
                    val image = Thread.currentThread().contextClassLoader
                        .getResourceAsStream(hubTrayIconResourcePath("Linux"))
                        ?.use(ImageIO::read)
                    HubTrayIconPainter(image?.toComposeImageBitmap(), tint = null)
                }
                Tray(icon = icon, tooltip = strings.title, onAction = openHub) {
                    Item(strings.openHub, onClick = openHub)
                    Item(strings.quit, onClick = quit)
                }
            }
        }
    }

    // With a tray, closing only hides the window; without one, closing quits the application.
    Window(
        onCloseRequest = { if (minimizeToTray) windowVisible.value = false else quit() },
        state = windowState,
        visible = windowVisible.value,
        title = strings.title,
    ) {
        // Created once with the first colors; later colors reach it through update in the effect
        // below.
        val nativeBackground = remember {
            if (windows) WindowsWindowBackground(window, colors.background.toAwtColor()) else null
        }
        // Runs once for the window: records it for openHub, fixes its size and registers the
        // native background for closing.
        DisposableEffect(Unit) {
            hubWindow.value = window
            fixHubWindowSize()
            WindowsBackgroundDisposable(nativeBackground)
        }
        // Keyed on visibility, but the helper acts only on the first time the window is visible.
        LaunchedEffect(windowVisible.value) {
            updateHubWindowFocus(windowVisible, initialWindowPlacementApplied)
        }
        // Visibility is a key, so the background and title bar are applied again once the window
        // is actually shown.
        LaunchedEffect(colors, systemDark, windowVisible.value) {
            nativeBackground?.update(colors.background.toAwtColor())
            applyHubTitleBarTheme(windows, colors, systemDark, osName, uiSettings)
        }
        HubContent(
            uiSettings, settingsError, colors, serviceLifecycle, controller, dataRoot, autostartController, quit,
        )
    }
}

/**
 * The window's content: the products page and the settings page, in the chosen theme and language.
 */
@Composable
internal fun HubContent(
    uiSettings: MutableState<HubUiSettings>,
    settingsError: MutableState<String?>,
    colors: Colors,
    serviceLifecycle: HubServiceLifecycle,
    controller: HubUiController,
    dataRoot: Path,
    autostartController: HubUiAutostartController,
    onExitApplication: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Page choice lives here and starts on products each time the content is composed.
    val page = remember { mutableStateOf(HubScreenPage.PRODUCTS) }
    // Remembered in HubContent rather than in the products page, so its state outlives a visit to
    // settings.
    val productsState = remember { HubProductsScreenState() }
    MaterialTheme(colors = colors) {
        // Strings are provided from the current language, so both pages recompose when the
        // language changes.
        CompositionLocalProvider(LocalHubStrings provides hubStrings(uiSettings.value.language)) {
            when (page.value) {
                HubScreenPage.PRODUCTS -> HubProductsScreen(
                    productsState,
                    scope,
                    serviceLifecycle,
                    controller,
                    dataRoot,
                    onExitApplication,
                    onOpenSettings = { page.value = HubScreenPage.SETTINGS },
                )
                HubScreenPage.SETTINGS -> HubSettingsScreen(
                    settings = uiSettings.value,
                    autostartSupported = autostartController.supported,
                    error = settingsError.value,
                    onSettingsChange = { saveHubSettings(scope, autostartController, uiSettings, settingsError, it) },
                    onBack = { page.value = HubScreenPage.PRODUCTS },
                )
            }
        }
    }
}

/**
 * Compose channels are floats from 0 to 1, so the float constructor is used; opaque white (1, 1,
 * 1, 1) becomes AWT 255, 255, 255, 255.
 */
private fun Color.toAwtColor(): java.awt.Color = java.awt.Color(red, green, blue, alpha)

private suspend fun loadHubSettings(
    autostartController: HubUiAutostartController,
    uiSettings: MutableState<HubUiSettings>,
    settingsError: MutableState<String?>
) {
    // A successful load sets the error to null, clearing any earlier message.
    settingsError.value = runCatching {
        withContext(Dispatchers.IO) {
            loadHubUiSettings(autostartController, uiSettings)
        }
    }.exceptionOrNull()?.message
}

/**
 * Shows the new settings at once, then stores them; the login item follows when autostart changed.
 */
private fun saveHubSettings(
    scope: CoroutineScope,
    autostartController: HubUiAutostartController,
    uiSettings: MutableState<HubUiSettings>,
    settingsError: MutableState<String?>,
    settings: HubUiSettings,
) {
    // Must be compared before the state is overwritten on the next line, or the change would never
    // be seen.
    val autostartChanged = settings.autoStart != uiSettings.value.autoStart
    uiSettings.value = settings
    // Storage runs after the UI already shows the new settings; a failure only sets the error text
    // and does not roll the state back.
    scope.launch {
        settingsError.value = runCatching {
            withContext(Dispatchers.IO) {
                saveHubUiSettings(settings)
                if (autostartChanged) applyAutostartSetting(autostartController, uiSettings)
            }
        }.exceptionOrNull()?.message
    }
}

private fun FrameWindowScope.fixHubWindowSize() {
    // Copies the current size and uses it as both minimum and maximum, which together with
    // isResizable pins the window size.
    val fixedSize = Dimension(window.size)

    window.minimumSize = fixedSize
    window.maximumSize = fixedSize
    window.isResizable = false
    // Keeps the window out of macOS full-screen mode, which would otherwise bypass the fixed size.
    window.rootPane.putClientProperty("apple.awt.fullscreenable", false)
}

private suspend fun FrameWindowScope.updateHubWindowFocus(
    windowVisible: MutableState<Boolean>,
    initialWindowPlacementApplied: MutableState<Boolean>
) {
    // Acts only when the window is visible and no initial placement has been applied yet.
    if (!windowVisible.value || initialWindowPlacementApplied.value) return

    initialWindowPlacementApplied.value = true
    window.extendedState = Frame.NORMAL
    // Keeping the window always on top briefly pulls it in front of other windows; after 150 ms it
    // is released so it behaves normally again.
    window.isAlwaysOnTop = true
    window.toFront()
    window.requestFocus()
    window.requestFocusInWindow()
    delay(150)
    window.isAlwaysOnTop = false
}

private suspend fun FrameWindowScope.applyHubTitleBarTheme(
    windows: Boolean,
    colors: Colors,
    systemDark: Boolean,
    osName: String,
    uiSettings: MutableState<HubUiSettings>
) {
    // On other systems the background is set directly, with no retries.
    if (!windows) {
        applyHubWindowBackground(window, colors.background.toAwtColor())
    }

    if (windows) {
        // The native window may not be ready yet, so retry a few times.
        repeat(20) {
            // The return exits the whole function on the first success, so at most 20 tries about
            // 25 ms apart, roughly half a second, are made before it gives up without reporting
            // anything.
            if (applyWindowsTitleBarTheme(window, uiSettings.value.theme, systemDark, osName)) return
            delay(25)
        }
    }
}

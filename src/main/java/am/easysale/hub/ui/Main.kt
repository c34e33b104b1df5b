package am.easysale.hub.ui

import androidx.compose.material.Colors
import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.FrameWindowScope
import java.awt.Dimension
import java.awt.Frame
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

private suspend fun loadHubSettings(
    autostartController: HubUiAutostartController,
    uiSettings: MutableState<HubUiSettings>,
    settingsError: MutableState<String?>
) {
    // Failures keep only their message; a successful load resets the error to null.
    settingsError.value = runCatching {
        withContext(Dispatchers.IO) {
            loadHubUiSettings(autostartController, uiSettings)
        }
    }.exceptionOrNull()?.message
}

private fun FrameWindowScope.fixHubWindowSize() {
    val fixedSize = Dimension(window.size)

    window.minimumSize = fixedSize
    window.maximumSize = fixedSize
    window.isResizable = false
    window.rootPane.putClientProperty("apple.awt.fullscreenable", false)
}

private suspend fun FrameWindowScope.updateHubWindowFocus(
    windowVisible: MutableState<Boolean>,
    initialWindowPlacementApplied: MutableState<Boolean>
) {
    // Runs once, and only after the window is visible.
    if (!windowVisible.value || initialWindowPlacementApplied.value) return

    initialWindowPlacementApplied.value = true
    window.extendedState = Frame.NORMAL
    // Held on top for 150 ms to raise the window, then released so it does not stay above other
    // windows.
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
    if (!windows) {
        applyHubWindowBackground(window, colors.background.toAwtColor())
    }

    if (windows) {
        // The native window may not be ready yet, so retry a few times.
        repeat(20) {
            // Up to 20 tries 25 ms apart, about 500 ms in all; stops at the first success.
            if (applyWindowsTitleBarTheme(window, uiSettings.value.theme, systemDark, osName)) return
            delay(25)
        }
    }
}

package am.easysale.hub.ui

import androidx.compose.runtime.MutableState
import java.nio.file.Files
import java.nio.file.Path
import java.util.Properties

/**
 * The UI's own settings, stored per user in ui-settings.properties under the data root.
 */
data class HubUiSettings(
    val theme: HubThemeMode = HubThemeMode.SYSTEM,
    val language: HubLanguage = HubLanguage.ENGLISH,
    val autoStart: Boolean = false,
    val openMinimized: Boolean = false,
    val minimizeToStatusBar: Boolean = false,
)

/** The data root shared with the Hub Service: EASYSALE_HUB_DATA_DIR, else ~/.easysale-hub. */
internal fun hubDataRoot(environment: Map<String, String>, userHome: String): Path =
    environment["EASYSALE_HUB_DATA_DIR"]?.takeIf(String::isNotBlank)?.let(Path::of)
        ?: Path.of(userHome, ".easysale-hub")

private fun hubUiSettingsFile(): Path =
    hubDataRoot(System.getenv(), System.getProperty("user.home")).resolve("ui-settings.properties")

/**
 * Reads the stored settings into uiSettings; missing keys keep their defaults. Where autostart is
 * supported, the login item is brought in line with the stored choice.
 */
internal fun loadHubUiSettings(
    autostartController: HubUiAutostartController,
    uiSettings: MutableState<HubUiSettings>,
) {
    val file = hubUiSettingsFile()
    val stored = Properties()
    if (Files.isRegularFile(file)) Files.newBufferedReader(file).use(stored::load)
    val defaults = HubUiSettings()
    uiSettings.value = HubUiSettings(
        theme = HubThemeMode.valueOf(stored.getProperty("theme", defaults.theme.name)),
        language = HubLanguage.valueOf(stored.getProperty("language", defaults.language.name)),
        autoStart = stored.getProperty("autoStart", defaults.autoStart.toString()).toBoolean(),
        openMinimized = stored.getProperty("openMinimized", defaults.openMinimized.toString()).toBoolean(),
        minimizeToStatusBar = stored.getProperty("minimizeToStatusBar", defaults.minimizeToStatusBar.toString())
            .toBoolean(),
    )
    if (autostartController.supported) applyAutostartSetting(autostartController, uiSettings)
}

internal fun saveHubUiSettings(settings: HubUiSettings) {
    val file = hubUiSettingsFile()
    Files.createDirectories(file.parent)
    val stored = Properties().apply {
        setProperty("theme", settings.theme.name)
        setProperty("language", settings.language.name)
        setProperty("autoStart", settings.autoStart.toString())
        setProperty("openMinimized", settings.openMinimized.toString())
        setProperty("minimizeToStatusBar", settings.minimizeToStatusBar.toString())
    }
    Files.newBufferedWriter(file).use { stored.store(it, "EasySale Hub UI settings") }
}

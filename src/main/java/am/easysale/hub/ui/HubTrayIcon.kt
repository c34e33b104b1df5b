package am.easysale.hub.ui

/**
 * Class-path location of the tray icon for "macOS", "Windows" or "Linux".
 */
internal fun hubTrayIconResourcePath(platform: String): String =
    "am/easysale/hub/ui/tray/hub-tray-${platform.lowercase()}.png"

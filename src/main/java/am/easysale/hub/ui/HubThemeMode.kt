package am.easysale.hub.ui

/**
 * A new mode needs a branch in every exhaustive `when` over it.
 */
enum class HubThemeMode {
    SYSTEM,
    DARK,
    LIGHT,
}

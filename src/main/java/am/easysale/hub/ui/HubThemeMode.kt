/*
 * Enumerates the three theme modes: system, dark and light.
 */
package am.easysale.hub.ui

enum class HubThemeMode {
    SYSTEM,
    DARK,
    LIGHT,
}

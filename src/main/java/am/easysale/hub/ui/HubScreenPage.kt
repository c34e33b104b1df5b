package am.easysale.hub.ui

/**
 * Private top-level, so only this file can refer to these pages.
 */
private enum class HubScreenPage {
    PRODUCTS,
    SETTINGS,
}

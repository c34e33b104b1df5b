package am.easysale.hub.ui

/**
 * Internal, so only this module can refer to these pages.
 */
internal enum class HubScreenPage {
    PRODUCTS,
    SETTINGS,
}

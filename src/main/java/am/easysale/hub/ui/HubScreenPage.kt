/*
 * Enumerates the two pages the hub screen switches between.
 */
package am.easysale.hub.ui

internal enum class HubScreenPage {
    PRODUCTS,
    SETTINGS,
}

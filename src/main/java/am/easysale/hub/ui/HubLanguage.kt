/*
 * Enumerates the three language choices that the hub UI code distinguishes.
 */
package am.easysale.hub.ui

enum class HubLanguage {
    ENGLISH,
    RUSSIAN,
    ARMENIAN,
}

package am.easysale.hub.ui

/**
 * Adding a constant breaks every exhaustive `when` over this enum.
 */
enum class HubLanguage {
    ENGLISH,
    RUSSIAN,
    ARMENIAN,
}

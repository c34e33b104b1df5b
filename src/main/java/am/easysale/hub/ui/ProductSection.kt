package am.easysale.hub.ui

/** Product groups. */
enum class ProductSection { INSTALLED, AVAILABLE_TO_INSTALL, NOT_PUBLISHED }

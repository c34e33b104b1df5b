package am.easysale.hub.ui

/** One product-scoped operation. */
enum class ProductPrimaryAction { INSTALL, UPDATE, REPAIR }

/*
 * Names the tray menu commands by their menu item ids; fromId gives null for any id not listed.
 */
package am.easysale.hub.ui

enum class WindowsTrayCommand(val id: Int) {
    OPEN(1001),
    QUIT(1002);

    companion object {
        fun fromId(id: Int): WindowsTrayCommand? = entries.firstOrNull { it.id == id }
    }
}

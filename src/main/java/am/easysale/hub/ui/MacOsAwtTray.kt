/*
 * Puts an icon with a two-item popup menu (open, then quit) into the AWT system tray, which is the
 * status bar on macOS, and removes it on close. install and close share the icon field, so install
 * does nothing while an icon is present and works again after close.
 */
package am.easysale.hub.ui

import java.awt.MenuItem
import java.awt.PopupMenu
import java.awt.SystemTray
import java.awt.TrayIcon
import javax.imageio.ImageIO

internal class MacOsAwtTray(
    private val tooltip: String,
    private val openLabel: String,
    private val quitLabel: String,
    private val onOpen: () -> Unit,
    private val onQuit: () -> Unit,
) : AutoCloseable {
    private var icon: TrayIcon? = null

    fun install() {
        if (icon != null) {
            return
        }

        check(SystemTray.isSupported()) {
            "The macOS status bar is unavailable"
        }

        // use closes the resource stream; ImageIO.read returns null when no reader fits the data,
        // hence the second error.
        val image = (
            this::class.java.classLoader
                .getResourceAsStream(hubTrayIconResourcePath("macOS"))
                ?: error("EasySale Hub macOS status icon resource is missing")
            )
            .use { stream ->
                ImageIO.read(stream) ?: error("EasySale Hub macOS status icon could not be decoded")
            }

        val menu = PopupMenu().apply {
            add(
                MenuItem(openLabel).apply {
                    addActionListener { onOpen() }
                },
            )
            addSeparator()
            add(
                MenuItem(quitLabel).apply {
                    addActionListener { onQuit() }
                },
            )
        }

        val newIcon = TrayIcon(image, tooltip, menu).apply {
            isImageAutoSize = true
            addActionListener { onOpen() }
        }

        SystemTray.getSystemTray().add(newIcon)
        // Set only after the tray has accepted the icon, so a failed add leaves the field null and
        // install can be retried.
        icon = newIcon
    }

    override fun close() {
        icon?.let(SystemTray.getSystemTray()::remove)
        icon = null
    }
}

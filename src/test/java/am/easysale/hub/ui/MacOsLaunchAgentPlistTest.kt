/*
 * Checks the text produced by the macOS launch agent plist renderers by searching it for exact
 * fragments. The service test first filters an environment map, then renders it with a command and
 * log paths, and checks XML escaping and KeepAlive. The UI test checks the fixed label, the
 * executable path and RunAtLoad. Expected fragments include newlines and indentation, so they fail
 * if the renderer's layout changes.
 */
package am.easysale.hub.ui

import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class MacOsLaunchAgentPlistTest {
    @Test
    fun serviceAgentEscapesValuesAndKeepsOnlyHubSettings() {
        val environment = managedLaunchEnvironment(
            mapOf("EASYSALE_HUB_SOCKET" to "/tmp/a&b.sock", "PATH" to "/usr/bin", "EASYSALE_HUB_DATA_DIR" to "/tmp/<data>"),
        )
        // The input lists SOCKET before DATA_DIR, so this order shows the kept keys come out
        // sorted, and that PATH is dropped.
        assertEquals(listOf("EASYSALE_HUB_DATA_DIR", "EASYSALE_HUB_SOCKET"), environment.keys.toList())

        val plist = renderMacOsLaunchAgentPlist(
            serviceLabel = "am.easysale.hub.service",
            serviceCommand = listOf("/opt/hub service", "--flag=a&b"),
            environment = environment,
            stdoutPath = Path.of("/tmp/logs/out.log"),
            stderrPath = Path.of("/tmp/logs/err.log"),
        )
        assertTrue(plist.startsWith("<?xml"))
        assertTrue("<string>/opt/hub service</string>" in plist)
        assertTrue("<string>--flag=a&amp;b</string>" in plist)
        assertTrue("<key>EASYSALE_HUB_SOCKET</key>\n        <string>/tmp/a&amp;b.sock</string>" in plist)
        assertTrue("<string>/tmp/&lt;data&gt;</string>" in plist)
        // This searches the whole text, so the filtered PATH key must not appear anywhere, not
        // even inside a value.
        assertFalse("PATH" in plist)
        assertTrue("<key>KeepAlive</key>\n    <true/>" in plist)
        assertTrue("<key>StandardOutPath</key>\n    <string>/tmp/logs/out.log</string>" in plist)
        assertTrue("<key>StandardErrorPath</key>\n    <string>/tmp/logs/err.log</string>" in plist)
    }

    @Test
    fun uiAgentRunsAtLoadWithoutKeepAlive() {
        val plist = renderMacOsHubUiLaunchAgentPlist(
            executable = Path.of("/Applications/EasySale Hub.app/Contents/MacOS/EasySale Hub"),
            stdoutPath = Path.of("/tmp/ui.out.log"),
            stderrPath = Path.of("/tmp/ui.err.log"),
        )
        assertTrue("<key>Label</key>\n    <string>am.easysale.hub.ui</string>" in plist)
        assertTrue("<string>/Applications/EasySale Hub.app/Contents/MacOS/EasySale Hub</string>" in plist)
        assertTrue("<key>RunAtLoad</key>\n    <true/>" in plist)
        // Without KeepAlive, launchd starts the UI once at load and does not restart it after it
        // exits.
        assertFalse("KeepAlive" in plist)
    }
}

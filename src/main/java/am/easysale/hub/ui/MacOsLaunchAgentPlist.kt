package am.easysale.hub.ui

import java.nio.file.Path

/**
 * The hub's own settings (keys starting with "EASYSALE_HUB_"), sorted by key so the rendered plist
 * text is stable.
 */
internal fun managedLaunchEnvironment(environment: Map<String, String>): Map<String, String> =
    environment.filterKeys { it.startsWith("EASYSALE_HUB_") }.toSortedMap()

/**
 * The Hub Service LaunchAgent: started at login and kept alive by launchd.
 */
internal fun renderMacOsLaunchAgentPlist(
    serviceLabel: String,
    serviceCommand: List<String>,
    environment: Map<String, String>,
    stdoutPath: Path,
    stderrPath: Path,
): String = renderPlist(
    listOfNotNull(
        "Label" to serviceLabel,
        "ProgramArguments" to serviceCommand,
        environment.takeIf { it.isNotEmpty() }?.let { "EnvironmentVariables" to it },
        "RunAtLoad" to true,
        "KeepAlive" to true,
        "StandardOutPath" to stdoutPath.toString(),
        "StandardErrorPath" to stderrPath.toString(),
    ),
)

/**
 * The UI's login item: started once at login, not restarted when it quits.
 */
internal fun renderMacOsHubUiLaunchAgentPlist(executable: Path, stdoutPath: Path, stderrPath: Path): String =
    renderPlist(
        listOf(
            "Label" to "am.easysale.hub.ui",
            "ProgramArguments" to listOf(executable.toString()),
            "RunAtLoad" to true,
            "StandardOutPath" to stdoutPath.toString(),
            "StandardErrorPath" to stderrPath.toString(),
        ),
    )

/**
 * Values are a String, a Boolean, a list of strings or a map of strings.
 */
private fun renderPlist(entries: List<Pair<String, Any>>): String = buildString {
    appendLine("""<?xml version="1.0" encoding="UTF-8"?>""")
    appendLine("""<!DOCTYPE plist PUBLIC "-//Apple//DTD PLIST 1.0//EN" "http://www.apple.com/DTDs/PropertyList-1.0.dtd">""")
    appendLine("""<plist version="1.0">""")
    appendLine("<dict>")
    for ((key, value) in entries) {
        appendLine("    <key>${escapeXml(key)}</key>")
        when (value) {
            is Boolean -> appendLine("    <$value/>")
            is List<*> -> {
                appendLine("    <array>")
                value.forEach { appendLine("        <string>${escapeXml(it.toString())}</string>") }
                appendLine("    </array>")
            }
            is Map<*, *> -> {
                appendLine("    <dict>")
                value.forEach { (name, text) ->
                    appendLine("        <key>${escapeXml(name.toString())}</key>")
                    appendLine("        <string>${escapeXml(text.toString())}</string>")
                }
                appendLine("    </dict>")
            }
            else -> appendLine("    <string>${escapeXml(value.toString())}</string>")
        }
    }
    appendLine("</dict>")
    appendLine("</plist>")
}

private fun escapeXml(text: String): String = text
    .replace("&", "&amp;")
    .replace("<", "&lt;")
    .replace(">", "&gt;")
    .replace("\"", "&quot;")
    .replace("'", "&apos;")

/*
 * Draws a settings page that edits one HubUiSettings value without holding any state of its own.
 * HubSettingsScreen reads the current settings and the labels from LocalHubStrings. It lays out a
 * header with a back button, chip-style choice sections for theme and language, three toggle rows
 * and an optional error box. Every control passes a copy of settings with one field changed to
 * onSettingsChange, so the selection on screen only moves once the caller passes the new value
 * back in. SettingsChoiceSection and SettingsToggleRow are the shared pieces, and each draws only
 * from its arguments.
 */
package am.easysale.hub.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Switch
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun HubSettingsScreen(
    settings: HubUiSettings,
    autostartSupported: Boolean,
    error: String?,
    onSettingsChange: (HubUiSettings) -> Unit,
    onBack: () -> Unit,
) {
    // Labels come from a composition local, so whatever provides LocalHubStrings higher in the
    // tree decides their language; this screen does not pick strings from settings.language
    // itself.
    val strings = LocalHubStrings.current
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colors.background) {
        Column(Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 14.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // RoundedCornerShape(50) is a percentage, so the 32 dp square becomes a circle;
                // the whole circle is the click target and shows a hand cursor on hover.
                Surface(
                    modifier = Modifier.size(32.dp).pointerHoverIcon(PointerIcon.Hand).clickable(onClick = onBack),
                    shape = RoundedCornerShape(50),
                    color = MaterialTheme.colors.surface,
                    border = BorderStroke(1.dp, MaterialTheme.colors.onSurface.copy(alpha = 0.16f)),
                ) {
                    // The 8 dp padding on each side leaves 16 dp for the icon inside the 32 dp
                    // circle.
                    Icon(imageVector = AppIcons.Back, contentDescription = strings.back, modifier = Modifier.padding(8.dp))
                }
                Spacer(Modifier.width(10.dp))
                Column {
                    Text(strings.settings, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                    Text(strings.back, fontSize = 10.sp, color = MaterialTheme.colors.onSurface.copy(alpha = 0.52f))
                }
            }

            Spacer(Modifier.height(12.dp))
            Divider()
            Spacer(Modifier.height(14.dp))

            // copy(theme = it) leaves every other field of settings as it was, so only the theme
            // changes in what the caller receives.
            SettingsChoiceSection(
                title = strings.theme,
                description = strings.themeDescription,
                choices = listOf(
                    HubThemeMode.SYSTEM to strings.themeSystem,
                    HubThemeMode.DARK to strings.themeDark,
                    HubThemeMode.LIGHT to strings.themeLight,
                ),
                selected = settings.theme,
                onSelected = { onSettingsChange(settings.copy(theme = it)) },
            )

            Spacer(Modifier.height(16.dp))
            // The language labels are fixed in each language's own script rather than taken from
            // strings, so they read the same whichever language is active.
            SettingsChoiceSection(
                title = strings.language,
                description = strings.languageDescription,
                choices = listOf(
                    HubLanguage.ENGLISH to "English",
                    HubLanguage.RUSSIAN to "Русский",
                    HubLanguage.ARMENIAN to "Հայերեն",
                ),
                selected = settings.language,
                onSelected = { onSettingsChange(settings.copy(language = it)) },
            )

            Spacer(Modifier.height(16.dp))
            // When autostart is unsupported, the row still shows settings.autoStart, but the
            // description switches to the unavailable text and enabled = false removes the switch
            // handler, so the value cannot be changed here.
            SettingsToggleRow(
                title = strings.autostart,
                description = if (autostartSupported) strings.autostartDescription else strings.autostartUnavailable,
                checked = settings.autoStart,
                enabled = autostartSupported,
                onCheckedChange = { onSettingsChange(settings.copy(autoStart = it)) },
            )
            Spacer(Modifier.height(12.dp))
            SettingsToggleRow(
                title = strings.openMinimized,
                description = strings.openMinimizedDescription,
                checked = settings.openMinimized,
                enabled = true,
                onCheckedChange = { onSettingsChange(settings.copy(openMinimized = it)) },
            )
            Spacer(Modifier.height(12.dp))
            SettingsToggleRow(
                title = strings.minimizeToStatusBar,
                description = strings.minimizeDescription,
                checked = settings.minimizeToStatusBar,
                enabled = true,
                onCheckedChange = { onSettingsChange(settings.copy(minimizeToStatusBar = it)) },
            )

            // Blank or null errors draw nothing.
            if (!error.isNullOrBlank()) {
                Spacer(Modifier.height(16.dp))
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(8.dp),
                    color = MaterialTheme.colors.error.copy(alpha = 0.08f),
                    border = BorderStroke(1.dp, MaterialTheme.colors.error.copy(alpha = 0.28f)),
                ) {
                    // Inside the isNullOrBlank check, error is smart-cast to a non-null String, so
                    // it can be passed to Text directly.
                    Text(error, modifier = Modifier.padding(10.dp), color = MaterialTheme.colors.error, fontSize = 10.sp)
                }
            }

        }
    }
}

/**
 * A chip is active when its value equals selected by ==, so if selected matches no choice, no chip
 * is highlighted, and equal values in choices would light up together. The texts and row go
 * straight into the caller's layout with no container of their own, so in HubSettingsScreen the
 * surrounding Column stacks them.
 */
@Composable
internal fun <T> SettingsChoiceSection(
    title: String,
    description: String,
    choices: List<Pair<T, String>>,
    selected: T,
    onSelected: (T) -> Unit,
) {
    Text(title, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    Spacer(Modifier.height(2.dp))
    Text(description, fontSize = 10.sp, color = MaterialTheme.colors.onSurface.copy(alpha = 0.56f))
    Spacer(Modifier.height(8.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
        choices.forEach { (value, label) ->
            val active = value == selected
            // copy(alpha) replaces the alpha rather than multiplying it, so the 0.58 only reaches
            // an inactive label. An inactive fill ends at 0.06 and its border at 0.14 of
            // onSurface, while an active chip uses primary at 0.14 fill, 0.45 border and full
            // strength for the label.
            val color = if (active) MaterialTheme.colors.primary else MaterialTheme.colors.onSurface.copy(alpha = 0.58f)
            // Clicking a chip that is already active still calls onSelected with the same value.
            Surface(
                modifier = Modifier.pointerHoverIcon(PointerIcon.Hand).clickable { onSelected(value) },
                shape = RoundedCornerShape(16.dp),
                color = color.copy(alpha = if (active) 0.14f else 0.06f),
                border = BorderStroke(1.dp, color.copy(alpha = if (active) 0.45f else 0.14f)),
            ) {
                Text(
                    label,
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
                    fontSize = 10.sp,
                    color = color,
                    fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
                )
            }
        }
    }
}

/**
 * Disabling a row dims both texts and removes the switch handler, but the row and switch stay
 * visible.
 */
@Composable
private fun SettingsToggleRow(
    title: String,
    description: String,
    checked: Boolean,
    enabled: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(9.dp),
        color = MaterialTheme.colors.surface,
        border = BorderStroke(1.dp, MaterialTheme.colors.onSurface.copy(alpha = 0.10f)),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text column all the width left after the spacer and switch, so
            // a long description is cut to one line with an ellipsis instead of pushing the switch
            // out of the row.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    title,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                    color = MaterialTheme.colors.onSurface.copy(alpha = if (enabled) 1f else 0.48f),
                )
                Text(
                    description,
                    fontSize = 10.sp,
                    color = MaterialTheme.colors.onSurface.copy(alpha = if (enabled) 0.56f else 0.36f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(Modifier.width(12.dp))
            // With a null onCheckedChange the Material Switch does not respond to taps, so a
            // disabled row keeps showing checked but cannot be toggled.
            Switch(
                checked = checked,
                onCheckedChange = if (enabled) onCheckedChange else null,
            )
        }
    }
}

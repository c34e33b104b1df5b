/*
 * Pushes the current autoStart flag from the UI settings state to the autostart controller.
 */
package am.easysale.hub.ui

import androidx.compose.runtime.MutableState

internal fun applyAutostartSetting(
    autostartController: HubUiAutostartController,
    uiSettings: MutableState<HubUiSettings>,
) {
    autostartController.setEnabled(uiSettings.value.autoStart)
}

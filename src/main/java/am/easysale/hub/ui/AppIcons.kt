package am.easysale.hub.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector

/** The UI's icons, from Compose's material icons. */
internal object AppIcons {
    val Back: ImageVector get() = Icons.AutoMirrored.Filled.ArrowBack
    val Settings: ImageVector get() = Icons.Filled.Settings
    val Refresh: ImageVector get() = Icons.Filled.Refresh
}

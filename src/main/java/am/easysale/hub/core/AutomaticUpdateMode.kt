package am.easysale.hub.core

import kotlinx.serialization.Serializable

@Serializable
enum class AutomaticUpdateMode { OFF, REQUIRED_ONLY, ALL }

package am.easysale.hub.core

import kotlinx.serialization.json.Json

/**
 * The wire format: one JSON object per line, one request and one reply per connection.
 */
object HubWire {
    private val json = Json {
        classDiscriminator = "type"
        ignoreUnknownKeys = true
    }

    fun encodeCommand(command: HubCommand): String = json.encodeToString(HubCommand.serializer(), command)

    fun decodeResult(line: String): HubResult = json.decodeFromString(HubResult.serializer(), line)
}

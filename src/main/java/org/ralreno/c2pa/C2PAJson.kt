package org.ralreno.c2pa

import kotlinx.serialization.json.Json

/**
 * The JSON configuration shared by the manifest definitions, the settings and the other models:
 * defaults are written, null fields are left out, unknown keys are ignored when reading.
 */
object C2PAJson {
    val default: Json = Json {
        encodeDefaults = true
        explicitNulls = false
        ignoreUnknownKeys = true
    }

    /** As [default], indented for reading. */
    val pretty: Json = Json(default) { prettyPrint = true }
}

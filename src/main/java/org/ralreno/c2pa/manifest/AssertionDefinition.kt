package org.ralreno.c2pa.manifest

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject

/**
 * One assertion of a manifest definition: its [label] and its [data] as JSON.
 */
@Serializable
data class AssertionDefinition(
    val label: String,
    val data: JsonElement,
) {
    /** The label without version (`.v2`) and instance (`__1`) suffix, e.g. `c2pa.actions`. */
    fun baseLabel(): String = label.replace(Regex("""(\.v\d+)?(__\d+)?$"""), "")

    companion object {
        /** A `c2pa.actions` assertion holding the single [action]. */
        fun action(action: ActionAssertion): AssertionDefinition = actions(actions = listOf(action))

        /** A `c2pa.actions` assertion holding all [actions] in their order. */
        fun actions(actions: List<ActionAssertion>): AssertionDefinition = AssertionDefinition(
            label = "c2pa.actions",
            data = buildJsonObject {
                put("actions", JsonArray(actions.map { Json.parseToJsonElement(it.toJson()) }))
            },
        )
    }
}

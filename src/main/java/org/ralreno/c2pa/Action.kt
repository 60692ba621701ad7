/*
 * Models one action entry of a C2PA manifest and renders it as a JSON object string. The two
 * secondary constructors turn the enum-typed action and source into their string forms and wrap a
 * plain software agent name in a JSON string primitive. The companion object adds a shortcut for
 * the created action.
 */
package org.ralreno.c2pa

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Опис однієї дії для маніфесту C2PA.
 */
public data class Action(
    val action: String,
    val digitalSourceType: String? = null,
    val softwareAgent: JsonElement? = null,
    val parameters: Map<String, JsonElement>? = null,
) {
    public constructor(
        action: PredefinedAction,
        digitalSourceType: DigitalSourceType,
        softwareAgent: String? = null,
        parameters: Map<String, JsonElement>? = null,
    ) : this(
        action = action.value,
        digitalSourceType = digitalSourceType.toIptcUrl(),
        softwareAgent = softwareAgent?.let { JsonPrimitive(it) },
        parameters = parameters,
    )

    /**
     * Leaves digitalSourceType null, so toJson omits that key entirely.
     */
    public constructor(
        action: PredefinedAction,
        softwareAgent: String? = null,
        parameters: Map<String, JsonElement>? = null,
    ) : this(
        action = action.value,
        digitalSourceType = null,
        softwareAgent = softwareAgent?.let { JsonPrimitive(it) },
        parameters = parameters,
    )

    /**
     * Null optional fields are left out rather than written as JSON null. For example, Action("x")
     * yields the one-key object {"action":"x"}.
     */
    internal fun toJson(): String = buildJsonObject {
        put("action", action)
        digitalSourceType?.let { put("digitalSourceType", it) }
        softwareAgent?.let { put("softwareAgent", it) }
        parameters?.let {
            put("parameters", buildJsonObject {
                // Parameter entries sit in their own nested object, so a key such as "action"
                // cannot overwrite the top-level field.
                for ((key, value) in it) put(key, value)
            })
        }
    }.toString()

    public companion object {
        /** A `c2pa.created` action for an asset that came about as [digitalSourceType]. */
        public fun created(digitalSourceType: DigitalSourceType): Action =
            Action(PredefinedAction.CREATED, digitalSourceType)
    }
}

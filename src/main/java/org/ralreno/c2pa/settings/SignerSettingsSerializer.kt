/*
 * Each signer becomes a JSON object with exactly one key, "local" or "remote", and the key is what
 * picks the subclass when reading. Both directions work only through kotlinx JSON: any other
 * encoder or decoder is rejected at once. When reading, "local" is looked for first, so an object
 * carrying both sections yields a Local and ignores "remote". Optional fields are written only
 * when non-null and read back as null when absent.
 */
package org.ralreno.c2pa.settings

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Writes a signer as `{"local": {…}}` or `{"remote": {…}}` with snake_case fields, and reads
 * either form back; any other form is a [SerializationException].
 */
public object SignerSettingsSerializer : KSerializer<SignerSettings> {

    /**
     * The descriptor declares no elements; the real shape comes only from the JSON elements built
     * in serialize and read in deserialize.
     */
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("org.ralreno.c2pa.settings.SignerSettings")

    override fun serialize(encoder: Encoder, value: SignerSettings) {
        // Other formats cannot take the JsonElement built below, so they fail here with a
        // SerializationException.
        val json = encoder as? JsonEncoder ?: throw SerializationException("SignerSettings is JSON only")
        json.encodeJsonElement(buildJsonObject {
            when (value) {
                is SignerSettings.Local -> put("local", buildJsonObject {
                    put("alg", value.alg)
                    put("sign_cert", value.signCert)
                    put("private_key", value.privateKey)
                    // Local writes private_key, Remote writes url instead; both share the same
                    // optional trailer.
                    optional(value.tsaUrl, value.referencedAssertions, value.roles)
                })
                is SignerSettings.Remote -> put("remote", buildJsonObject {
                    put("url", value.url)
                    put("alg", value.alg)
                    put("sign_cert", value.signCert)
                    optional(value.tsaUrl, value.referencedAssertions, value.roles)
                })
            }
        })
    }

    override fun deserialize(decoder: Decoder): SignerSettings {
        val json = decoder as? JsonDecoder ?: throw SerializationException("SignerSettings is JSON only")
        // The root must be a JSON object; for an array or primitive the library's jsonObject
        // accessor throws IllegalArgumentException rather than SerializationException.
        val root = json.decodeJsonElement().jsonObject
        // A "local" value that is present but not an object also throws from jsonObject instead of
        // falling through to "remote".
        root["local"]?.jsonObject?.let {
            return SignerSettings.Local(
                alg = it.required("alg"),
                signCert = it.required("sign_cert"),
                privateKey = it.required("private_key"),
                tsaUrl = it.text("tsa_url"),
                referencedAssertions = it.texts("referenced_assertions"),
                roles = it.texts("roles"),
            )
        }
        root["remote"]?.jsonObject?.let {
            return SignerSettings.Remote(
                url = it.required("url"),
                alg = it.required("alg"),
                signCert = it.required("sign_cert"),
                tsaUrl = it.text("tsa_url"),
                referencedAssertions = it.texts("referenced_assertions"),
                roles = it.texts("roles"),
            )
        }
        // Reached for an object with neither key, including {}.
        throw SerializationException("Signer settings need a \"local\" or a \"remote\" section")
    }

    /**
     * A null argument leaves its key out while an empty list is written as [], so after a round
     * trip null stays null and empty stays empty.
     */
    private fun JsonObjectBuilder.optional(tsaUrl: String?, referencedAssertions: List<String>?, roles: List<String>?) {
        tsaUrl?.let { put("tsa_url", it) }
        referencedAssertions?.let { put("referenced_assertions", JsonArray(it.map(::JsonPrimitive))) }
        roles?.let { put("roles", JsonArray(it.map(::JsonPrimitive))) }
    }

    /**
     * Only string primitives count: "alg": 5 or JSON null gives null here, which required then
     * reports as lacking.
     */
    private fun JsonObject.text(name: String): String? =
        (this[name] as? JsonPrimitive)?.takeIf { it.isString }?.content

    private fun JsonObject.required(name: String): String =
        text(name) ?: throw SerializationException("Signer settings lack $name")

    /**
     * Unlike text, any primitive is taken by its content, so 5 becomes "5" and JSON null becomes
     * "null"; a nested object or array element makes jsonPrimitive throw.
     */
    private fun JsonObject.texts(name: String): List<String>? =
        (this[name] as? JsonArray)?.map { it.jsonPrimitive.content }
}

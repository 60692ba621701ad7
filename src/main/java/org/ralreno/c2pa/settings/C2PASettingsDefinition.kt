package org.ralreno.c2pa.settings

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import org.ralreno.c2pa.C2PAJson

/**
 * Top-level C2PA configuration settings.
 *
 * Use this class to configure all aspects of the C2PA library behavior.
 * - Serialize to JSON: [toJson]
 * - Deserialize from JSON: [fromJson]
 *
 * @property version The settings schema version
 * @property trust Trust anchor and EKU configuration
 * @property cawgTrust CAWG X.509 trust configuration
 * @property core Core SDK behavior settings
 * @property verify Verification behavior settings
 * @property builder Builder/manifest creation settings
 * @property signer Local signer configuration
 * @property cawgX509Signer CAWG X.509 signer configuration
 */
@Serializable
public data class C2PASettingsDefinition(
    public val version: Int? = null,
    public val trust: TrustSettings? = null,
    @SerialName("cawg_trust")
    public val cawgTrust: TrustSettings? = null,
    public val core: CoreSettings? = null,
    public val verify: VerifySettings? = null,
    public val builder: BuilderSettingsDefinition? = null,
    @Serializable(with = SignerSettingsSerializer::class)
    public val signer: SignerSettings? = null,
    @SerialName("cawg_x509_signer")
    @Serializable(with = SignerSettingsSerializer::class)
    public val cawgX509Signer: SignerSettings? = null
) {
    /**
     * Serialize settings to a JSON string.
     *
     * @return Compact JSON string using the SDK's shared `C2PAJson` configuration
     */
    public fun toJson(): String = C2PAJson.default.encodeToString(this)

    /**
     * Serialize settings to a pretty-printed JSON string.
     *
     * @return Pretty-printed JSON string for debugging or display
     */
    public fun toPrettyJson(): String = C2PAJson.pretty.encodeToString(this)

    /**
     * Decoding uses the same C2PAJson.default configuration as toJson, so JSON produced by toJson
     * reads back with that configuration. Every property is nullable and defaults to null, so any
     * section missing from the input decodes as null rather than failing. An empty JSON object
     * gives an instance with every section unset. Signer sections go through
     * SignerSettingsSerializer in both directions.
     */
    public companion object {
        /**
         * Deserialize settings from a JSON string.
         *
         * @param jsonString The JSON string to deserialize
         * @return A new C2PASettingsDefinition instance
         * @throws kotlinx.serialization.SerializationException if the JSON is invalid
         */
        public fun fromJson(jsonString: String): C2PASettingsDefinition =
            C2PAJson.default.decodeFromString(jsonString)
    }
}

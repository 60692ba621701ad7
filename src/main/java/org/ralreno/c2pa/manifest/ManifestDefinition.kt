package org.ralreno.c2pa.manifest

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import org.ralreno.c2pa.C2PAJson
import org.ralreno.c2pa.DigitalSourceType

/**
 * Represents a complete C2PA Manifest Definition.
 *
 * A manifest definition is the JSON structure passed to C2PA signing
 * operations. It declares the signing entity, assertions, and ingredient
 * references for a media asset.
 *
 * This class uses [kotlinx.serialization] annotations for JSON serialization.
 *
 * ### Basic Usage
 * ```kotlin
 * val manifest = ManifestDefinition(
 *     title = "My Photo",
 *     claimGeneratorInfo = listOf(ClaimGeneratorInfo(name = "My App/1.0")),
 *     assertions = listOf(
 *         AssertionDefinition.action(ActionAssertion.created(
 *             digitalSourceType = DigitalSourceType.DIGITAL_CAPTURE
 *         ))
 *     )
 * )
 * val json = manifest.toJson()
 * ```
 *
 * ### Factory Methods
 * ```kotlin
 * val manifest = ManifestDefinition.created(
 *     title = "My Photo",
 *     claimGeneratorInfo = ClaimGeneratorInfo(name = "My App/1.0"),
 *     digitalSourceType = DigitalSourceType.DIGITAL_CAPTURE
 * )
 * ```
 *
 * @property title The title of the asset.
 * @property claimGeneratorInfo Software/hardware that generated the claim.
 * @property claimVersion Claim format version (defaults to 2).
 * @property assertions Assertion definitions for the manifest.
 * @property ingredients Ingredient references for parent or component assets.
 * @property thumbnail Optional thumbnail resource reference.
 * @property format MIME type of the target asset.
 * @property vendor Optional vendor-specific metadata.
 * @property label Optional custom manifest label.
 * @property instanceId Optional instance identifier.
 * @property redactions Optional list of redactions.
 * @property claimGenerator Claim generator string.
 * @property specVersion Specification version.
 * @property alg Signing algorithm.
 * @property algSoft Soft algorithm identifier.
 */
@Serializable
data class ManifestDefinition(
    val title: String,
    @SerialName("claim_generator_info")
    val claimGeneratorInfo: List<ClaimGeneratorInfo>,
    @SerialName("claim_version")
    val claimVersion: Int = 2,
    val assertions: List<AssertionDefinition> = emptyList(),
    val ingredients: List<Ingredient> = emptyList(),
    val thumbnail: ResourceRef? = null,
    val format: String? = null,
    val vendor: String? = null,
    val label: String? = null,
    @SerialName("instance_id")
    val instanceId: String? = null,
    val redactions: List<String>? = null,
    @SerialName("claim_generator")
    val claimGenerator: String? = null,
    @SerialName("spec_version")
    val specVersion: String? = null,
    val alg: String? = null,
    @SerialName("alg_soft")
    val algSoft: String? = null,
) {
    /** Returns the distinct base labels of all assertions in this manifest. */
    fun assertionLabels(): List<String> = assertions.map { it.baseLabel() }.distinct()

    /** Serializes this manifest to a compact JSON string. */
    fun toJson(): String = C2PAJson.default.encodeToString(this)

    /** Serializes this manifest to a pretty-printed JSON string. */
    fun toPrettyJson(): String = C2PAJson.pretty.encodeToString(this)

    /**
     * Replaces the data-class form, so logs and string templates show the same compact JSON as
     * toJson(). The whole manifest, including nested assertions and ingredients, is re-encoded on
     * every call, and any encoding error surfaces from toString().
     */
    override fun toString(): String = toJson()

    /**
     * Both factories wrap the single ClaimGeneratorInfo in a one-element list and leave
     * claimVersion at 2. created() adds exactly one action assertion and no ingredients. edited()
     * always adds exactly one actions assertion holding the whole editActions list, even when that
     * list is empty, plus the parent as the only ingredient. fromJson() decodes with the same
     * C2PAJson.default configuration that toJson() uses. Because title and claim_generator_info
     * have no defaults, decoding JSON that lacks either key fails, as does malformed input;
     * kotlinx.serialization reports these as a SerializationException.
     */
    companion object {
        /**
         * Creates a manifest for a newly created digital asset.
         *
         * Includes a `c2pa.created` action carrying the digital source type.
         *
         * @param title Asset title.
         * @param claimGeneratorInfo Software that generated the claim.
         * @param digitalSourceType How the asset was created.
         * @return A new [ManifestDefinition].
         */
        fun created(
            title: String,
            claimGeneratorInfo: ClaimGeneratorInfo,
            digitalSourceType: DigitalSourceType,
        ): ManifestDefinition = ManifestDefinition(
            title = title,
            claimGeneratorInfo = listOf(claimGeneratorInfo),
            assertions = listOf(
                AssertionDefinition.action(
                    ActionAssertion.created(digitalSourceType = digitalSourceType)
                )
            ),
        )

        /**
         * Creates a manifest for an edited digital asset.
         *
         * References a parent ingredient and includes edit actions.
         *
         * @param title Asset title.
         * @param claimGeneratorInfo Software that generated the claim.
         * @param parentIngredient Parent asset reference.
         * @param editActions Actions describing the edits made.
         * @return A new [ManifestDefinition].
         */
        fun edited(
            title: String,
            claimGeneratorInfo: ClaimGeneratorInfo,
            parentIngredient: Ingredient,
            editActions: List<ActionAssertion>,
        ): ManifestDefinition = ManifestDefinition(
            title = title,
            claimGeneratorInfo = listOf(claimGeneratorInfo),
            assertions = listOf(
                AssertionDefinition.actions(actions = editActions)
            ),
            ingredients = listOf(parentIngredient),
        )

        /** Deserializes a [ManifestDefinition] from a JSON string. */
        fun fromJson(jsonString: String): ManifestDefinition =
            C2PAJson.default.decodeFromString<ManifestDefinition>(jsonString)
    }
}

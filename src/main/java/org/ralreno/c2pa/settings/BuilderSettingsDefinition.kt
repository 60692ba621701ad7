package org.ralreno.c2pa.settings

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.ralreno.c2pa.manifest.ClaimGeneratorInfo

/** Manifest creation: the claim generator that built manifests name. */
@Serializable
public data class BuilderSettingsDefinition(
    @SerialName("claim_generator_info")
    public val claimGeneratorInfo: ClaimGeneratorInfo? = null,
)

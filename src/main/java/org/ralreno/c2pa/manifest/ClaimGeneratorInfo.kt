package org.ralreno.c2pa.manifest

import kotlinx.serialization.Serializable

/** The software that generated the claim. */
@Serializable
data class ClaimGeneratorInfo(
    val name: String,
    val version: String? = null,
)

package org.ralreno.c2pa.manifest

import kotlinx.serialization.Serializable

/** A part of the asset that metadata speaks of, given by one or more ranges. */
@Serializable
data class RegionOfInterest(
    val region: List<RegionRange>,
    val name: String? = null,
    val description: String? = null,
)

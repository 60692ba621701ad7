package org.ralreno.c2pa.manifest

import kotlinx.serialization.Serializable

/** An asset that went into this one; `parentOf` marks the asset that was edited. */
@Serializable
data class Ingredient(
    val title: String? = null,
    val format: String? = null,
    val relationship: String? = null,
)

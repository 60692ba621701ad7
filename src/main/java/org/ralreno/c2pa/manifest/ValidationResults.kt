package org.ralreno.c2pa.manifest

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName maps snake_case JSON keys; absent keys decode as null.
 */
@Serializable
data class ValidationResults(
    @SerialName("active_manifest") val activeManifest: StatusCodes? = null,
    @SerialName("ingredient_deltas") val ingredientDeltas: List<IngredientDeltaValidationResult>? = null
)

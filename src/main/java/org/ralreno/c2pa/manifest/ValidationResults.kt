package org.ralreno.c2pa.manifest

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName names the keys as the reader writes them (camelCase); absent keys decode as null.
 */
@Serializable
data class ValidationResults(
    @SerialName("activeManifest") val activeManifest: StatusCodes? = null,
    @SerialName("ingredientDeltas") val ingredientDeltas: List<IngredientDeltaValidationResult>? = null
)

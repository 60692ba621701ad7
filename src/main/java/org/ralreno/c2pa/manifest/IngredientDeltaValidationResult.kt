package org.ralreno.c2pa.manifest

import kotlinx.serialization.Serializable

/** The status codes of an ingredient's manifest that differ from what it recorded. */
@Serializable
data class IngredientDeltaValidationResult(
    val ingredientAssertionURI: String,
    val validationDeltas: StatusCodes,
)

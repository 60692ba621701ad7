package org.ralreno.c2pa.manifest

import kotlinx.serialization.Serializable

/** A rating of the asset (1 to 5) with its explanation. */
@Serializable
data class ReviewRating(
    val explanation: String,
    val code: String? = null,
    val value: Int,
)

package org.ralreno.c2pa.manifest

import kotlinx.serialization.Serializable

/** The validation status codes of one manifest, sorted by outcome. */
@Serializable
data class StatusCodes(
    val success: List<ValidationStatus> = emptyList(),
    val informational: List<ValidationStatus> = emptyList(),
    val failure: List<ValidationStatus> = emptyList(),
)

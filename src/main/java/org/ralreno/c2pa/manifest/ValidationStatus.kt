package org.ralreno.c2pa.manifest

import kotlinx.serialization.Serializable

/** One validation status: its C2PA [code], what it refers to and an explanation. */
@Serializable
data class ValidationStatus(
    val code: String,
    val url: String? = null,
    val explanation: String? = null,
)

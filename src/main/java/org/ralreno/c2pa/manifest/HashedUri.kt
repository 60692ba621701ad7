package org.ralreno.c2pa.manifest

import kotlinx.serialization.Serializable

/** A JUMBF URI with the hash (Base64) of what it points at. */
@Serializable
data class HashedUri(
    val url: String,
    val alg: String? = null,
    val hash: String,
)

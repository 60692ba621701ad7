package org.ralreno.c2pa.manifest

import kotlinx.serialization.Serializable

/** A resource that the manifest carries, such as a thumbnail, by MIME type and identifier. */
@Serializable
data class ResourceRef(
    val format: String,
    val identifier: String,
)

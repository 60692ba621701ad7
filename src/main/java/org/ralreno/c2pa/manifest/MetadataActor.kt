package org.ralreno.c2pa.manifest

import kotlinx.serialization.Serializable

/**
 * An actor referenced from manifest metadata.
 *
 * @property identifier The identifier of this actor.
 * @property credentials Hashed URIs of the credentials associated with this actor.
 */
@Serializable
data class MetadataActor(
    val identifier: String? = null,
    val credentials: List<HashedUri>? = null
)

/*
 * Serializable data-source record whose type, details and actors all default to null.
 */
package org.ralreno.c2pa.manifest

import kotlinx.serialization.Serializable

@Serializable
public data class DataSource(
    public val type: String? = null,
    public val details: String? = null,
    public val actors: List<MetadataActor>? = null,
)

package org.ralreno.c2pa.manifest

import kotlinx.serialization.Serializable

/**
 * Frame range with optional start and end.
 */
@Serializable
public data class Frame(
    public val start: Int? = null,
    public val end: Int? = null,
)

package org.ralreno.c2pa.manifest

import kotlinx.serialization.Serializable

/** A textual region, given by its selector ranges. */
@Serializable
data class Text(
    val selectors: List<TextSelectorRange>,
)

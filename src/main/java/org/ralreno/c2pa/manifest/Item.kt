package org.ralreno.c2pa.manifest

import kotlinx.serialization.Serializable

/** An identified item of the asset: the kind of [identifier] and its [value]. */
@Serializable
data class Item(
    val identifier: String,
    val value: String,
)

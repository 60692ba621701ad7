package org.ralreno.c2pa.manifest

import kotlinx.serialization.Serializable

/**
 * A spatial region: a `rectangle` or `circle` from [origin] with [width] and [height], or a
 * `polygon` through [vertices]; [unit] is `pixel` or `percent`.
 */
@Serializable
data class Shape(
    val type: String,
    val unit: String? = null,
    val origin: Coordinate? = null,
    val width: Double? = null,
    val height: Double? = null,
    val vertices: List<Coordinate>? = null,
)

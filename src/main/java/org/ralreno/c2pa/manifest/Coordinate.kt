/*
 * Serializable point holding a pair of double coordinates, x and y.
 */
package org.ralreno.c2pa.manifest

import kotlinx.serialization.Serializable

@Serializable
public data class Coordinate(
    public val x: Double,
    public val y: Double,
)

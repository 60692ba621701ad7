package org.ralreno.c2pa.manifest

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Which field of a [RegionRange] holds its extent. */
@Serializable
enum class RangeType {
    @SerialName("frame") FRAME,
    @SerialName("identified") IDENTIFIED,
    @SerialName("spatial") SPATIAL,
    @SerialName("temporal") TEMPORAL,
    @SerialName("textual") TEXTUAL,
}

package org.ralreno.c2pa.manifest

import kotlinx.serialization.Serializable

/** A time range of audio or video; [type] names the time format, e.g. `npt`. */
@Serializable
data class Time(
    val type: String? = null,
    val start: String? = null,
    val end: String? = null,
)

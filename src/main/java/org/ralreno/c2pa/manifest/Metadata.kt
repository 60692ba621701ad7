package org.ralreno.c2pa.manifest

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Metadata attached to a manifest.
 *
 * @property dataSource Source information about the data being registered.
 * @property reference Reference to the source of the data if separate from current manifest.
 * @property regionOfInterest The region of interest of the manifest.
 * @property reviewRatings Ratings of the current asset as stated by the manifest.
 * @property dateTime The date (and potentially creation time) the thing was created.
 */
@Serializable
data class Metadata(
    @SerialName("data_source")
    val dataSource: DataSource? = null,

    val reference: String? = null,

    @SerialName("region_of_interest")
    val regionOfInterest: List<RegionOfInterest>? = null,

    @SerialName("review_ratings")
    val reviewRatings: List<ReviewRating>? = null,

    @SerialName("date_time")
    val dateTime: String? = null
)

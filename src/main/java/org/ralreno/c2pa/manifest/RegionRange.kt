package org.ralreno.c2pa.manifest

import kotlinx.serialization.Serializable

/**
 * Defines the extent of a region of interest.
 *
 * A region's range describes the portion of the asset where the region applies.
 * The range can be specified using different methods depending on the region type.
 *
 * @property type Type of range specification
 * @property frame Range for frame-based assets (images)
 * @property time Range for time-based assets (audio/video)
 * @property shape Range for spatial regions
 * @property text Range for textual selections
 * @property item Range for identified items
 */
@Serializable
data class RegionRange(
    val type: RangeType? = null,
    val frame: Frame? = null,
    val time: Time? = null,
    val shape: Shape? = null,
    val text: Text? = null,
    val item: Item? = null
) {
    /**
     * Each factory sets type together with the one field that type reads and leaves the other four
     * null. The constructor enforces no such pairing, so building a RegionRange directly can leave
     * type and its data mismatched or missing.
     */
    companion object {
        /**
         * Create a frame range
         *
         * @param frame Frame specification
         * @return RegionRange with frame type
         */
        fun frame(frame: Frame): RegionRange {
            return RegionRange(
                type = RangeType.FRAME,
                frame = frame
            )
        }

        /**
         * Create an identified item range
         *
         * @param item Item identification
         * @return RegionRange with identified type
         */
        fun identified(item: Item): RegionRange {
            // IDENTIFIED is paired with the item field, whose name differs from the type's.
            return RegionRange(
                type = RangeType.IDENTIFIED,
                item = item
            )
        }

        /**
         * Create a spatial range
         *
         * @param shape Shape specification
         * @return RegionRange with spatial type
         */
        fun spatial(shape: Shape): RegionRange {
            // SPATIAL is paired with the shape field.
            return RegionRange(
                type = RangeType.SPATIAL,
                shape = shape
            )
        }

        /**
         * Create a temporal range
         *
         * @param time Time specification
         * @return RegionRange with temporal type
         */
        fun temporal(time: Time): RegionRange {
            // TEMPORAL is paired with the time field.
            return RegionRange(
                type = RangeType.TEMPORAL,
                time = time
            )
        }

        /**
         * Create a textual range
         *
         * @param text Text selection specification
         * @return RegionRange with textual type
         */
        fun textual(text: Text): RegionRange {
            return RegionRange(
                type = RangeType.TEXTUAL,
                text = text
            )
        }
    }
}

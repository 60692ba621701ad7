package org.ralreno.c2pa.settings

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Trust configuration: the trust anchors (PEM certificates) that a signer's chain must reach. */
@Serializable
public data class TrustSettings(
    @SerialName("trust_anchors")
    public val trustAnchors: String? = null,
)

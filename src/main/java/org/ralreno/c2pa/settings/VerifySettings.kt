package org.ralreno.c2pa.settings

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Verification behaviour: whether the signer's chain is checked against the trust anchors. */
@Serializable
public data class VerifySettings(
    @SerialName("verify_trust")
    public val verifyTrust: Boolean? = null,
)

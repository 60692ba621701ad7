package org.ralreno.c2pa.settings

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Core behaviour: the hash algorithm for new hashes. */
@Serializable
public data class CoreSettings(
    @SerialName("hash_alg")
    public val hashAlg: String? = null,
)

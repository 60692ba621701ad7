package org.ralreno.c2pa.settings

import kotlinx.serialization.Serializable

/**
 * Signer configuration for C2PA settings.
 *
 * The signer can be configured from either local (called directly from the SDK)
 * or remote (ex. via a signing service) sources.
 */
@Serializable(with = SignerSettingsSerializer::class)
sealed class SignerSettings {
    /**
     * Local signer configuration.
     *
     * @property alg The algorithm to use for signing
     * @property signCert Certificate chain in PEM format
     * @property privateKey Private key in PEM format
     * @property tsaUrl Optional timestamp authority URL
     * @property referencedAssertions Assertion labels to bind to the claim
     * @property roles Role URIs to add to identity assertions
     */
    data class Local(
        val alg: String,
        val signCert: String,
        val privateKey: String,
        val tsaUrl: String? = null,
        val referencedAssertions: List<String>? = null,
        val roles: List<String>? = null,
    ) : SignerSettings()

    /**
     * Remote signer configuration.
     *
     * @property url The URL of the remote signing service
     * @property alg The algorithm to use for signing
     * @property signCert Certificate chain in PEM format
     * @property tsaUrl Optional timestamp authority URL
     * @property referencedAssertions Assertion labels to bind to the claim
     * @property roles Role URIs to add to identity assertions
     */
    data class Remote(
        val url: String,
        val alg: String,
        val signCert: String,
        val tsaUrl: String? = null,
        val referencedAssertions: List<String>? = null,
        val roles: List<String>? = null,
    ) : SignerSettings()
}

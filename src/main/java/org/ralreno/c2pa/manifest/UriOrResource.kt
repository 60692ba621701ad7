/*
 * Holds one optional alg string for kotlinx serialization; a missing key decodes as null.
 */
package org.ralreno.c2pa.manifest

import kotlinx.serialization.Serializable

@Serializable
data class UriOrResource(val alg: String? = null)

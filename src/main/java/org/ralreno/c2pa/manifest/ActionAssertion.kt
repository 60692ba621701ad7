package org.ralreno.c2pa.manifest

/** One action of a `c2pa.actions` assertion: the library's [org.ralreno.c2pa.Action]. */
typealias ActionAssertion = org.ralreno.c2pa.Action

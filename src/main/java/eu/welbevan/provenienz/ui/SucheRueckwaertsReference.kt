/*
 * Wraps the view model's sucheRueckwaerts call in a function object. Two instances for the same
 * view model compare equal.
 */
package eu.welbevan.provenienz.ui

import eu.welbevan.provenienz.PruefViewModel

/** Aufrufbare Referenz auf [PruefViewModel.sucheRueckwaerts]; gleich bei gleichem ViewModel. */
internal class SucheRueckwaertsReference(
    private val viewModel: PruefViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.sucheRueckwaerts()
    }

    /**
     * Equality and hash both depend only on the view model.
     */
    override fun equals(other: Any?): Boolean =
        other is SucheRueckwaertsReference && other.viewModel == viewModel

    override fun hashCode(): Int = viewModel.hashCode()
}

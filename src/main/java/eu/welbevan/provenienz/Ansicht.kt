package eu.welbevan.provenienz

/**
 * Private at file level, so no other file can refer to it.
 */
private enum class Ansicht { Start, Befund, Einstellungen }

package eu.welbevan.provenienz

import android.net.Uri

/**
 * Eine vom Intent-System hereingereichte Eingabe: das Bild als URI plus eine
 * hochzaehlende [nummer]. Die Nummer unterscheidet mehrere Eingaben in Folge,
 * selbst wenn derselbe Inhalts-URI erneut eintrifft.
 */
internal data class Eingang(val uri: Uri, val nummer: Long)

/*
 * Turns the JSON report of a C2PA reader into a Befund. lies parses the text, picks the active
 * manifest, and passes the root to Pruefergebnis.aus, which collects the state, success codes,
 * failure codes and messages from the validation sections. unversehrtheit and aussteller classify
 * those codes, while erzeuger, kiHerkunft and schritte read the manifest itself. All lookups go
 * through safe casts, text and orEmpty, so missing, mistyped or blank values become null or empty
 * instead of throwing.
 */
package eu.welbevan.provenienz.c2pa

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * Reine Abbildung von Reader-JSON auf ein [Befund] — ohne Android-Bezug.
 *
 * ## Vorsicht mit `validation_state`
 *
 * Fehlschläge, die nur das Vertrauen in den Unterzeichner, dessen Zertifikat oder den Zeitstempel
 * betreffen, gelten nicht als Verletzung der Unversehrtheit, siehe [unversehrtheit].
 */
object ManifestLeser {

    /**
     * Only parseToJsonElement is used, so ignoreUnknownKeys has no effect here; isLenient relaxes
     * what the parser accepts.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /** Fehlschlag, der nur besagt, dass der Unterzeichner nicht auf der Vertrauensliste steht. */
    private val NICHT_VERTRAUT = setOf("signingCredential.untrusted")

    /** Fehlschläge ohne Aussage über die Unversehrtheit: Zeitstempel nicht vertraut, OCSP nicht erreichbar oder unbekannt. */
    private val OHNE_AUSSAGE = setOf(
        "timeStamp.untrusted",
        "signingCredential.ocsp.inaccessible", "signingCredential.ocsp.unknown",
    )

    /**
     * Gives "code: explanation", or just the code when the explanation is missing or blank. A
     * missing code becomes an empty string, so such a message starts with ": ".
     */
    private fun meldung(eintrag: JsonObject): String {
        val code = text(eintrag, "code") ?: ""
        val erklaerung = text(eintrag, "explanation")
        return if (erklaerung.isNullOrBlank()) code else "$code: $erklaerung"
    }

    /**
     * The default reads Vertrauensliste.istGeladen at call time; passing listeGeladen explicitly
     * makes the result independent of that global state.
     */
    fun lies(manifestJson: String, eingebettet: Boolean, listeGeladen: Boolean = Vertrauensliste.istGeladen): Befund {
        // jsonObject throws when the root is not an object, so runCatching turns both syntax
        // errors and non-object roots into a Befund.Fehler.
        val wurzel = runCatching { json.parseToJsonElement(manifestJson).jsonObject }
            .getOrElse { return Befund.Fehler("Manifest ist kein gültiges JSON: ${it.message}") }

        val manifeste = wurzel["manifests"] as? JsonObject
        val aktiv = text(wurzel, "active_manifest")
        // If active_manifest names no entry, the first manifest in map order is used instead. No
        // object found at all means Befund.Ohne, not an error.
        val manifest = (aktiv?.let { manifeste?.get(it) } ?: manifeste?.values?.firstOrNull())
            as? JsonObject
            ?: return Befund.Ohne

        // Validation data lives at the root, not inside the chosen manifest.
        val pruef = Pruefergebnis.aus(wurzel)
        val signatur = manifest["signature_info"] as? JsonObject

        return Befund.Mit(
            signierer = signatur?.let { text(it, "issuer") },
            signiertAm = signatur?.let { text(it, "time") },
            erzeuger = erzeuger(manifest),
            titel = text(manifest, "title"),
            unversehrtheit = unversehrtheit(pruef),
            aussteller = aussteller(pruef, listeGeladen),
            kiHerkunft = kiHerkunft(manifest),
            schritte = schritte(manifest),
            zutaten = (manifest["ingredients"] as? JsonArray).orEmpty()
                .mapNotNull { (it as? JsonObject)?.let { o -> text(o, "title") } },
            eingebettet = eingebettet,
            meldungen = pruef.meldungen,
        )
    }

    /**
     * Prefers the first claim_generator_info entry, e.g. name "X" and version "1.2" give "X 1.2",
     * or "X" without a version. Without a name, it falls back to the plain claim_generator string.
     */
    private fun erzeuger(m: JsonObject): String? {
        val info = (m["claim_generator_info"] as? JsonArray)?.firstOrNull() as? JsonObject
        if (info != null) {
            val name = text(info, "name")
            val version = text(info, "version")
            if (name != null) return listOfNotNull(name, version).joinToString(" ")
        }
        return text(m, "claim_generator")
    }

    /**
     * Ein ungültiges Unterzeichnerzertifikat geht vor; danach zählen nur Fehlschläge, die weder
     * Vertrauen, Zertifikat noch Zeitstempel betreffen, als Verletzung.
     */
    private fun unversehrtheit(p: Pruefergebnis): Unversehrtheit {
        // Example: failures {signingCredential.untrusted, assertion.dataHash.mismatch} leave only
        // the hash mismatch here, so the result is Verletzt.
        val restFehler = p.fehlschlaege - NICHT_VERTRAUT - UNGUELTIG - OHNE_AUSSAGE
        // A signature counts as checked when the state says so, or when the reader reported
        // claimSignature.validated even without such a state.
        val signaturGeprueft = p.zustand == "Valid" || p.zustand == "Trusted" ||
            p.erfolge.contains("claimSignature.validated")
        return when {
            // Checked before restFehler, because UNGUELTIG codes are subtracted there and would
            // otherwise be lost.
            UNGUELTIG.any { it in p.fehlschlaege } -> Unversehrtheit.SignaturUngueltig
            restFehler.isNotEmpty() -> Unversehrtheit.Verletzt
            signaturGeprueft -> Unversehrtheit.Unversehrt
            else -> Unversehrtheit.Unklar
        }
    }

    /**
     * Ob der Unterzeichner auf der Vertrauensliste steht; ohne geladene Liste bleibt das ungeprüft.
     */
    private fun aussteller(p: Pruefergebnis, listeGeladen: Boolean): Aussteller = when {
        // A positive trust result wins even when the list is not loaded.
        p.zustand == "Trusted" || p.erfolge.contains("signingCredential.trusted") -> Aussteller.AufVertrauensliste
        // Without a loaded list, an untrusted code says nothing about the signer, so this check
        // must come before the failure check.
        !listeGeladen -> Aussteller.NichtGeprueft
        p.fehlschlaege.any { it in NICHT_VERTRAUT || it in UNGUELTIG } -> Aussteller.NichtAufVertrauensliste
        // Geprüft und trotz allem gültig: also unterschrieben, ohne dass das Material einem
        // *bekannten* Aussteller gehört.
        p.zustand == "Valid" -> Aussteller.NichtAufVertrauensliste
        else -> Aussteller.NichtGeprueft
    }

    /** Alle Aktionen aus den Aussagen, deren Label mit `c2pa.actions` beginnt. */
    private fun aktionen(m: JsonObject): List<JsonObject> =
        (m["assertions"] as? JsonArray).orEmpty().filterIsInstance<JsonObject>()
            .filter { text(it, "label")?.startsWith("c2pa.actions") == true }
            .flatMap { ((it["data"] as? JsonObject)?.get("actions") as? JsonArray).orEmpty() }
            .filterIsInstance<JsonObject>()

    /**
     * Only the last path segment of a digitalSourceType is compared, so full URIs and bare names
     * both match. The order of checks sets priority: digitalCapture together with
     * compositeWithTrainedAlgorithmicMedia yields Teilweise.
     */
    private fun kiHerkunft(m: JsonObject): KiHerkunft {
        // Types come from every action of every c2pa.actions assertion, so one AI action anywhere
        // decides the result.
        val typen = aktionen(m).mapNotNull { text(it, "digitalSourceType")?.substringAfterLast('/') }
        return when {
            "trainedAlgorithmicMedia" in typen -> KiHerkunft.Vollstaendig
            "compositeWithTrainedAlgorithmicMedia" in typen -> KiHerkunft.Teilweise
            "algorithmicMedia" in typen -> KiHerkunft.Algorithmisch
            typen.any { it == "digitalCapture" || it == "computationalCapture" } -> KiHerkunft.Aufnahme
            else -> KiHerkunft.Unbekannt
        }
    }

    /**
     * One Schritt per action, in assertion order. Unknown codes keep the raw code as their label,
     * and a missing action code gives an empty label.
     */
    private fun schritte(m: JsonObject): List<Schritt> = aktionen(m).map {
        val aktion = text(it, "action") ?: ""
        val art = text(it, "digitalSourceType")?.substringAfterLast('/')
        Schritt(
            aktion = aktion,
            beschriftung = BESCHRIFTUNG[aktion] ?: aktion,
            // `softwareAgent` kann ein Text oder ein Objekt mit `name` sein; beides wird gelesen.
            werkzeug = text(it, "softwareAgent") ?: (it["softwareAgent"] as? JsonObject)?.let { o -> text(o, "name") },
            mitKi = art == "trainedAlgorithmicMedia" || art == "compositeWithTrainedAlgorithmicMedia",
        )
    }

    /** Fehlschläge, die das Unterzeichnerzertifikat ungültig machen. */
    private val UNGUELTIG = setOf(
        "signingCredential.revoked", "signingCredential.ocsp.revoked",
        "signingCredential.invalid", "signingCredential.expired",
    )

    /**
     * Only non-blank string primitives count; numbers, booleans, JSON null and "" all give null.
     */
    private fun text(obj: JsonObject, name: String): String? =
        (obj[name] as? JsonPrimitive)?.takeIf { it.isString }?.content?.takeIf { it.isNotBlank() }

    /**
     * Treats a missing or non-array element as an empty list.
     */
    private fun JsonArray?.orEmpty(): List<JsonElement> = this ?: emptyList()

    /**
     * Zustand, Erfolgs- und Fehlercodes sowie Meldungen aus dem Prüfbericht des Readers.
     */
    private class Pruefergebnis(
        val zustand: String?,
        val erfolge: Set<String>,
        val fehlschlaege: Set<String>,
        val meldungen: List<String>,
    ) {
        companion object {
            /**
             * Codes go into sets, so a code reported in both sections counts once.
             */
            fun aus(wurzel: JsonObject): Pruefergebnis {
                val erfolge = mutableSetOf<String>()
                val fehlschlaege = mutableSetOf<String>()
                val meldungen = mutableListOf<String>()

                // Failures from validation_status go through the same path as those in
                // validation_results.
                for (eintrag in (wurzel["validation_status"] as? JsonArray).orEmpty()) {
                    (eintrag as? JsonObject)?.ausFehlschlag(fehlschlaege, meldungen)
                }

                // Success codes are read only from the active manifest.
                val vr = wurzel["validation_results"] as? JsonObject
                (vr?.get("activeManifest") as? JsonObject)?.let { aktiv ->
                    (aktiv["success"] as? JsonArray).orEmpty().forEach {
                        (it as? JsonObject)?.let { o -> text(o, "code") }?.let(erfolge::add)
                    }
                    (aktiv["failure"] as? JsonArray).orEmpty().forEach { (it as? JsonObject)?.ausFehlschlag(fehlschlaege, meldungen) }
                }

                // Fehlschläge der Zutaten, jeweils mit dem Namen der Zutat vorangestellt.
                (vr?.get("ingredientDeltas") as? JsonArray).orEmpty().forEach {
                    // Entries that are not objects are skipped. Ingredient failures add only
                    // messages, never codes, so they affect neither unversehrtheit nor aussteller.
                    val d = it as? JsonObject ?: return@forEach
                    // The ingredient name is the last URI segment, or "Zutat" when the URI is
                    // missing.
                    val zutat = text(d, "ingredientAssertionURI")?.substringAfterLast('/') ?: "Zutat"
                    ((d["validationDeltas"] as? JsonObject)?.get("failure") as? JsonArray).orEmpty().forEach { f ->
                        (f as? JsonObject)?.let { meldungen.add("$zutat: ${meldung(it)}") }
                    }
                }

                // distinct removes messages that both sections produced, keeping the order of
                // first occurrence.
                return Pruefergebnis(text(wurzel, "validation_state"), erfolge, fehlschlaege, meldungen.distinct())
            }

            /**
             * The message is always added, even when there is no code to record.
             */
            private fun JsonObject.ausFehlschlag(fehlschlaege: MutableSet<String>, meldungen: MutableList<String>) {
                text(this, "code")?.let(fehlschlaege::add)
                meldungen.add(meldung(this))
            }

        }
    }

    /** Deutsche Beschriftungen der `action`-Codes. */
    private val BESCHRIFTUNG = mapOf(
        "c2pa.created" to "Erstellt",
        "c2pa.edited" to "Bearbeitet",
        "c2pa.opened" to "Geöffnet",
        "c2pa.placed" to "Eingefügt",
        "c2pa.cropped" to "Zugeschnitten",
        "c2pa.resized" to "Größe geändert",
        "c2pa.color_adjustments" to "Farbe angepasst",
        "c2pa.filtered" to "Filter angewendet",
        "c2pa.drawing" to "Gezeichnet",
        "c2pa.converted" to "Format gewandelt",
        "c2pa.published" to "Veröffentlicht",
        "c2pa.repackaged" to "Neu verpackt",
        "c2pa.transcoded" to "Neu kodiert",
    )
}

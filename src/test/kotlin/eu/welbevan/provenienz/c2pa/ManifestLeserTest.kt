/*
 * Feeds hand-built reader JSON to ManifestLeser.lies and checks how integrity, issuer, AI origin,
 * steps, generator and messages are classified. The json and codes helpers build a manifest m with
 * one c2pa.actions.v2 assertion and an activeManifest report. lies casts the result to Befund.Mit,
 * so a wrong variant fails the test with a ClassCastException.
 */
package eu.welbevan.provenienz.c2pa

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Die Regeln, nach denen [ManifestLeser] Reader-JSON einordnet. */
class ManifestLeserTest {

    /**
     * Example: codes("a","b") gives {"code":"a"},{"code":"b"}, ready to go inside a success or
     * failure array.
     */
    private fun codes(vararg c: String) = c.joinToString(",") { """{"code":"$it"}""" }

    /** Ein Manifest mit den Aktionen [aktionen] und dem Prüfbericht aus Zustand, Erfolgen und Fehlschlägen. */
    private fun json(zustand: String? = null, erfolge: String = "", fehler: String = "", aktionen: String = "", extra: String = "") = """
        {"active_manifest":"m","manifests":{"m":{"title":"T",
          "assertions":[{"label":"c2pa.actions.v2","data":{"actions":[$aktionen]}}]$extra}},
         ${zustand?.let { "\"validation_state\":\"$it\"," } ?: ""}
         "validation_results":{"activeManifest":{"success":[$erfolge],"failure":[$fehler]}}}
    """

    /**
     * Always passes true as the second argument. The issuer test varies only liste, the third
     * argument, which defaults to false.
     */
    private fun lies(json: String, liste: Boolean = false) = ManifestLeser.lies(json, true, liste) as Befund.Mit

    @Test
    fun unversehrtheit() {
        val ok = codes("claimSignature.validated")
        // Failures that are only untrusted credential or timestamp codes still count as Unversehrt
        // when the claim signature validated.
        assertEquals(Unversehrtheit.Unversehrt, lies(json(null, ok, codes("signingCredential.untrusted", "timeStamp.untrusted"))).unversehrtheit)
        // A data hash mismatch together with a revoked credential is expected as
        // SignaturUngueltig, not Verletzt.
        assertEquals(Unversehrtheit.SignaturUngueltig, lies(json("Invalid", ok, codes("assertion.dataHash.mismatch", "signingCredential.revoked"))).unversehrtheit)
        // A hashed-URI mismatch alone is expected as Verletzt.
        assertEquals(Unversehrtheit.Verletzt, lies(json("Invalid", ok, codes("assertion.hashedURI.mismatch"))).unversehrtheit)
        // With no success code and only an OCSP failure, the result is Unklar.
        assertEquals(Unversehrtheit.Unklar, lies(json(null, "", codes("signingCredential.ocsp.inaccessible"))).unversehrtheit)
        // With no status codes at all, the state Valid alone gives Unversehrt.
        assertEquals(Unversehrtheit.Unversehrt, lies(json("Valid")).unversehrtheit)
    }

    @Test
    fun ausstellerNachListeUndZustand() {
        assertEquals(Aussteller.AufVertrauensliste, lies(json("Trusted"), liste = false).aussteller)
        // Without the list, a signingCredential.trusted success counts the same as the Trusted
        // state.
        assertEquals(Aussteller.AufVertrauensliste, lies(json(null, codes("signingCredential.trusted")), liste = false).aussteller)
        // An untrusted failure without the list gives NichtGeprueft, even under the state Valid.
        assertEquals(Aussteller.NichtGeprueft, lies(json("Valid", fehler = codes("signingCredential.untrusted")), liste = false).aussteller)
        assertEquals(Aussteller.NichtAufVertrauensliste, lies(json(null, fehler = codes("signingCredential.expired")), liste = true).aussteller)
        // With the list, a Valid state that is not Trusted means the issuer is
        // NichtAufVertrauensliste.
        assertEquals(Aussteller.NichtAufVertrauensliste, lies(json("Valid"), liste = true).aussteller)
        // With the list but neither a state nor any codes, the issuer stays NichtGeprueft, unlike
        // the Valid case above.
        assertEquals(Aussteller.NichtGeprueft, lies(json(null), liste = true).aussteller)
    }

    /**
     * Puts each source type into its own c2pa.created action in one manifest, so the test sees
     * which type wins.
     */
    private fun herkunft(vararg typen: String) =
        lies(json(aktionen = typen.joinToString(",") { """{"action":"c2pa.created","digitalSourceType":"$it"}""" })).kiHerkunft

    @Test
    fun kiHerkunftNachRang() {
        val iptc = "http://cv.iptc.org/newscodes/digitalsourcetype/"
        // Expected ranking: Vollstaendig over Teilweise over Algorithmisch over Aufnahme. Here
        // trainedAlgorithmicMedia beats digitalCapture.
        assertEquals(KiHerkunft.Vollstaendig, herkunft("${iptc}digitalCapture", "${iptc}trainedAlgorithmicMedia"))
        // The composite type has no IPTC prefix and still counts, so bare terms are accepted.
        assertEquals(KiHerkunft.Teilweise, herkunft("${iptc}algorithmicMedia", "compositeWithTrainedAlgorithmicMedia"))
        assertEquals(KiHerkunft.Algorithmisch, herkunft("${iptc}algorithmicMedia", "${iptc}digitalCapture"))
        assertEquals(KiHerkunft.Aufnahme, herkunft("computationalCapture"))
        // humanEdits is neither AI nor capture, so the result is Unbekannt.
        assertEquals(KiHerkunft.Unbekannt, herkunft("${iptc}humanEdits"))
    }

    @Test
    fun schritteUndErzeuger() {
        val befund = lies(json(
            aktionen = """{"action":"c2pa.cropped","softwareAgent":"Schere"},
                {"action":"c2pa.edited","softwareAgent":{"name":"Editor"},"digitalSourceType":"compositeWithTrainedAlgorithmicMedia"},
                {"action":"eigene.aktion"}""",
            extra = ""","claim_generator":"Alt/2","claim_generator_info":[{"version":"3"}]""",
        ))
        // softwareAgent may be a string or an object with name. An unknown action keeps its id as
        // label and has no agent. The fourth field is true only for the step with the composite AI
        // source.
        assertEquals(
            listOf(Schritt("c2pa.cropped", "Zugeschnitten", "Schere", false), Schritt("c2pa.edited", "Bearbeitet", "Editor", true),
                Schritt("eigene.aktion", "eigene.aktion", null, false)),
            befund.schritte,
        )
        // claim_generator is preferred when claim_generator_info is also present.
        assertEquals("Alt/2", befund.erzeuger)
        assertEquals("T", befund.titel)
    }

    @Test
    fun eingabenOhneManifestOderOhneJson() {
        // Input that is not JSON, or JSON that is not an object, gives Befund.Fehler instead of an
        // exception.
        assertTrue(ManifestLeser.lies("kein json", true, false) is Befund.Fehler)
        assertTrue(ManifestLeser.lies("[1]", true, false) is Befund.Fehler)
        assertEquals(Befund.Ohne, ManifestLeser.lies("""{"manifests":{}}""", true, false))
        // active_manifest names no existing manifest, so the first one is used. The second
        // argument false shows up as eingebettet.
        val ersatz = ManifestLeser.lies("""{"active_manifest":"fehlt","manifests":{"a":{"title":"Erstes"}}}""", false, false) as Befund.Mit
        assertEquals("Erstes", ersatz.titel)
        assertEquals(false, ersatz.eingebettet)
    }

    @Test
    fun meldungenOhneDoppelteUndMitZutat() {
        val befund = lies("""{"manifests":{"m":{}},
            "validation_status":[{"code":"assertion.dataHash.mismatch","explanation":"Hash"}],
            "validation_results":{"activeManifest":{"failure":[{"code":"assertion.dataHash.mismatch","explanation":"Hash"},{"code":"x.y"}]},
              "ingredientDeltas":[{"ingredientAssertionURI":"self#jumbf=c2pa.assertions/c2pa.ingredient.v3",
                "validationDeltas":{"failure":[{"code":"claimSignature.mismatch","explanation":"Sig"}]}}]}}""")
        // The same code and explanation in validation_status and the failure list is reported
        // once. A code without explanation stands alone. Ingredient failures are prefixed with the
        // last segment of their assertion URI.
        assertEquals(listOf("assertion.dataHash.mismatch: Hash", "x.y", "c2pa.ingredient.v3: claimSignature.mismatch: Sig"), befund.meldungen)
    }
}

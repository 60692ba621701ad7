/*
 * Tests the serializable models of the org.ralreno.c2pa library: manifest definitions and their
 * factories, actions, settings with local and remote signers, and metadata, region and validation
 * types. Each test builds objects in Kotlin, encodes them, checks chosen fields in the parsed JSON
 * tree and decodes again to compare, so both field names and round trips are fixed. hinUndZurueck
 * does that round trip with C2PAJson.default for any serializable type and returns the JSON.
 */
package org.ralreno.c2pa

import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.ralreno.c2pa.manifest.ActionAssertion
import org.ralreno.c2pa.manifest.ClaimGeneratorInfo
import org.ralreno.c2pa.manifest.Coordinate
import org.ralreno.c2pa.manifest.DataSource
import org.ralreno.c2pa.manifest.Frame
import org.ralreno.c2pa.manifest.HashedUri
import org.ralreno.c2pa.manifest.Ingredient
import org.ralreno.c2pa.manifest.IngredientDeltaValidationResult
import org.ralreno.c2pa.manifest.Item
import org.ralreno.c2pa.manifest.ManifestDefinition
import org.ralreno.c2pa.manifest.Metadata
import org.ralreno.c2pa.manifest.MetadataActor
import org.ralreno.c2pa.manifest.RegionOfInterest
import org.ralreno.c2pa.manifest.RegionRange
import org.ralreno.c2pa.manifest.ReviewRating
import org.ralreno.c2pa.manifest.Shape
import org.ralreno.c2pa.manifest.StatusCodes
import org.ralreno.c2pa.manifest.Text
import org.ralreno.c2pa.manifest.TextSelector
import org.ralreno.c2pa.manifest.TextSelectorRange
import org.ralreno.c2pa.manifest.Time
import org.ralreno.c2pa.manifest.UriOrResource
import org.ralreno.c2pa.manifest.ValidationResults
import org.ralreno.c2pa.manifest.ValidationStatus
import org.ralreno.c2pa.settings.C2PASettingsDefinition
import org.ralreno.c2pa.settings.SignerSettings
import org.ralreno.c2pa.settings.TrustSettings
import org.ralreno.c2pa.settings.VerifySettings

/** Jobs 11–13: die Modelle der C2PA-Bibliothek und ihr JSON. */
class C2PAModelleTest {

    /**
     * Prefix of the IPTC digital source type terms. The enum values expand to it plus their term.
     */
    private val iptc = "http://cv.iptc.org/newscodes/digitalsourcetype/"

    @Test
    fun manifestDefinitionen() {
        // created builds one actions assertion holding a single c2pa.created action with the given
        // source type.
        val foto = ManifestDefinition.created("Foto", ClaimGeneratorInfo(name = "App/1.0"), DigitalSourceType.DIGITAL_CAPTURE)
        val json = Json.parseToJsonElement(foto.toJson()).jsonObject
        assertEquals("App/1.0", json["claim_generator_info"]!!.jsonArray[0].jsonObject["name"]!!.jsonPrimitive.content)
        // claim_version is 2 without being passed.
        assertEquals(2, json["claim_version"]!!.jsonPrimitive.content.toInt())
        val assertion = json["assertions"]!!.jsonArray.single().jsonObject
        // The label carries no version suffix, unlike the c2pa.actions.v2 in the reader JSON.
        assertEquals("c2pa.actions", assertion["label"]!!.jsonPrimitive.content)
        assertEquals(
            """{"action":"c2pa.created","digitalSourceType":"${iptc}digitalCapture"}""",
            assertion["data"]!!.jsonObject["actions"]!!.jsonArray.single().toString(),
        )
        assertEquals(foto, ManifestDefinition.fromJson(foto.toJson()))
        assertEquals(foto, ManifestDefinition.fromJson(foto.toPrettyJson()))
        // Compact and pretty JSON decode to equal objects, and toString gives the compact form.
        assertEquals(foto.toJson(), foto.toString())
        // Only claim_generator_info is given, so required fields are missing and decoding throws
        // instead of filling defaults.
        assertThrows(SerializationException::class.java) { ManifestDefinition.fromJson("""{"claim_generator_info":[]}""") }

        val schritte = listOf<ActionAssertion>(Action(PredefinedAction.OPENED), Action(PredefinedAction.COLOR_ADJUSTMENTS, "Editor"))
        // edited puts the ingredient into ingredients and the steps, in order, into one actions
        // assertion.
        val bearbeitet = ManifestDefinition.edited("Neu", ClaimGeneratorInfo("App", "2"), Ingredient("Alt.jpg", "image/jpeg", "parentOf"), schritte)
        assertEquals(listOf(Ingredient("Alt.jpg", "image/jpeg", "parentOf")), bearbeitet.ingredients)
        val aktionen = bearbeitet.assertions.single().data.jsonObject["actions"]!!.jsonArray
        assertEquals(listOf("c2pa.opened", "c2pa.color_adjustments"), aktionen.map { it.jsonObject["action"]!!.jsonPrimitive.content })
        assertEquals(bearbeitet, ManifestDefinition.fromJson(bearbeitet.toJson()))
        // Two assertions labelled c2pa.actions give one entry, so assertionLabels lists each label
        // once.
        assertEquals(listOf("c2pa.actions"), bearbeitet.copy(assertions = bearbeitet.assertions + foto.assertions).assertionLabels())
    }

    @Test
    fun aktionenImJson() {
        val aktion = Action(PredefinedAction.EDITED, DigitalSourceType.COMPOSITE_WITH_TRAINED_ALGORITHMIC_MEDIA, "Agent")
        // In the JSON the keys come in the order action, digitalSourceType, softwareAgent.
        assertEquals(
            """{"action":"c2pa.edited","digitalSourceType":"${iptc}compositeWithTrainedAlgorithmicMedia","softwareAgent":"Agent"}""",
            aktion.toJson(),
        )
        // created stores the source type as the full IPTC URI.
        assertEquals("${iptc}trainedAlgorithmicMedia", Action.created(DigitalSourceType.TRAINED_ALGORITHMIC_MEDIA).digitalSourceType)
        assertEquals("""{"action":"c2pa.cropped"}""", Action(PredefinedAction.CROPPED).toJson())
    }

    @Test
    fun einstellungenMitLokalemUndEntferntemSigner() {
        val lokal = C2PASettingsDefinition(
            version = 1,
            trust = TrustSettings(trustAnchors = "-----BEGIN CERTIFICATE-----"),
            verify = VerifySettings(verifyTrust = true),
            signer = SignerSettings.Local("es256", "CERT", "KEY", roles = listOf("cawg.creator")),
        )
        assertEquals(lokal, C2PASettingsDefinition.fromJson(lokal.toJson()))
        val signer = Json.parseToJsonElement(lokal.toJson()).jsonObject["signer"]!!.jsonObject
        // The local signer sits under the key local, with its key as snake_case private_key.
        assertEquals("KEY", signer["local"]!!.jsonObject["private_key"]!!.jsonPrimitive.content)

        val entfernt = C2PASettingsDefinition(cawgX509Signer = SignerSettings.Remote("https://signer.test", "es256", "CERT", tsaUrl = "https://tsa.test"))
        assertEquals(entfernt, C2PASettingsDefinition.fromJson(entfernt.toPrettyJson()))
        // Every field has a default, so {} decodes to C2PASettingsDefinition().
        assertEquals(C2PASettingsDefinition(), C2PASettingsDefinition.fromJson("{}"))
        // An unknown signer kind such as hsm throws, and so does a remote signer given only alg.
        assertThrows(SerializationException::class.java) { C2PASettingsDefinition.fromJson("""{"signer":{"hsm":{}}}""") }
        assertThrows(SerializationException::class.java) { C2PASettingsDefinition.fromJson("""{"signer":{"remote":{"alg":"es256"}}}""") }
    }

    /**
     * reified T lets decodeFromString pick the serializer of the same type that was encoded.
     */
    private inline fun <reified T> hinUndZurueck(wert: T): String {
        val json = C2PAJson.default.encodeToString(wert)
        assertEquals(wert, C2PAJson.default.decodeFromString<T>(json))
        return json
    }

    @Test
    fun weitereModelleImSelbenJson() {
        val region = RegionRange.spatial(Shape("rectangle", "pixel", Coordinate(1.0, 2.0), 30.0, 40.0))
        val metadaten = Metadata(
            dataSource = DataSource("signer", actors = listOf(MetadataActor("id", listOf(HashedUri("self#jumbf=x", hash = "AAAA"))))),
            regionOfInterest = listOf(RegionOfInterest(listOf(region, RegionRange.frame(Frame(1, 9)), RegionRange.temporal(Time("npt", "0", "5"))), "Gesicht")),
            reviewRatings = listOf(ReviewRating("geprüft", value = 5)),
        )
        val json = hinUndZurueck(metadaten)
        // A RegionRange is written with its type discriminator first, then the shape with its own
        // type field.
        assertEquals(true, json.contains(""""region_of_interest":[{"region":[{"type":"spatial","shape":{"type":"rectangle""""))
        // Textual and identified ranges and UriOrResource are checked for equality after the round
        // trip only.
        hinUndZurueck(RegionRange.textual(Text(listOf(TextSelectorRange(TextSelector("absatz", 0, 3), TextSelector(end = 9))))))
        hinUndZurueck(RegionRange.identified(Item("json-pointer", "/a")))
        hinUndZurueck(UriOrResource("sha256"))
        val ergebnis = ValidationResults(
            StatusCodes(success = listOf(ValidationStatus("claimSignature.validated"))),
            listOf(IngredientDeltaValidationResult("self#jumbf=i", StatusCodes(failure = listOf(ValidationStatus("assertion.missing", "u", "weg"))))),
        )
        // activeManifest is written in camelCase before any ingredient deltas.
        assertEquals(true, hinUndZurueck(ergebnis).startsWith("""{"activeManifest":{"success":[{"code":"claimSignature.validated"}]"""))
    }
}

/*
 * Sends an image to a remote classification service and turns the reply into a Detektor result.
 * schaetze builds a multipart POST with the key in the authorization header, runs it through the
 * shared client, maps rejected or failed status codes to Abgelehnt or Fehler, and passes
 * successful bodies to auswerten. auswerten walks status, response, output and classes, collects
 * name and score pairs, and derives an AI score and a suspected generator. The client, parser and
 * head-class set in the companion are shared by all instances.
 */
package eu.welbevan.provenienz.detektor

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Detektor über die synchrone Task-API von Hive Moderation.
 */
class HiveDetektor(private val schluessel: String) : Detektor {

    override val name = "Hive Moderation"

    override val ziel = "api.thehive.ai"

    /**
     * execute blocks the thread, so the whole request runs inside withContext(Dispatchers.IO), and
     * the value of the when block becomes the method's result.
     */
    override suspend fun schaetze(bytes: ByteArray, mime: String): Detektor.Ergebnis =
        withContext(Dispatchers.IO) {
            val body = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart(
                    "media", "bild",
                    bytes.toRequestBody(mime.toMediaTypeOrNull()),
                )
                .build()
            val anfrage = Request.Builder()
                .url(ENDPUNKT)
                .header("authorization", "token $schluessel")
                .header("accept", "application/json")
                .post(body)
                .build()
            try {
                // use closes the response on every path, and the body text is read once, before
                // any status check.
                klient.newCall(anfrage).execute().use { antwort ->
                    val text = antwort.body?.string().orEmpty()
                    when {
                        // 401, 403 and 429 are tested before the general isSuccessful check, so
                        // they become Abgelehnt rather than Fehler.
                        antwort.code == 401 || antwort.code == 403 ->
                            Detektor.Ergebnis.Abgelehnt("Schlüssel wurde abgelehnt (${antwort.code}).")
                        antwort.code == 429 ->
                            Detektor.Ergebnis.Abgelehnt("Kontingent erschöpft oder zu viele Anfragen.")
                        !antwort.isSuccessful ->
                            Detektor.Ergebnis.Fehler("Anbieter meldet HTTP ${antwort.code}.")
                        else -> auswerten(text)
                    }
                }
            } catch (e: IOException) {
                // Only IOException is caught, which includes timeouts from the client's 10 second
                // connect and 30 second read limits; other exceptions propagate to the caller.
                Detektor.Ergebnis.Fehler("Keine Verbindung: ${e.message}")
            }
        }

    private fun auswerten(text: String): Detektor.Ergebnis {
        // A parse error and a root that is not an object both end in Fehler, through runCatching
        // and the safe cast.
        val wurzel = runCatching { json.parseToJsonElement(text) as? JsonObject }.getOrNull()
            ?: return Detektor.Ergebnis.Fehler("Antwort war kein JSON.")
        // Der «status»-Knoten tritt wahlweise als Objekt oder als Liste auf.
        val status = when (val s = wurzel["status"]) {
            is JsonArray -> s.firstOrNull() as? JsonObject
            is JsonObject -> s
            else -> null
        } ?: return Detektor.Ergebnis.Fehler("Antwort ohne status-Feld.")
        // Any missing or wrongly typed step along response, output, first entry, classes yields
        // Fehler; only the first output entry is read.
        val klassen = status["response"]?.let { it as? JsonObject }
            ?.get("output")?.let { it as? JsonArray }
            ?.firstOrNull()?.let { it as? JsonObject }
            ?.get("classes")?.let { it as? JsonArray }
            ?: return Detektor.Ergebnis.Fehler("Antwort ohne Klassifikation.")

        // Entries without a class or without a score that parses as a float are dropped silently,
        // so a partly malformed list can still succeed.
        val werte = klassen.mapNotNull { el ->
            val k = el as? JsonObject ?: return@mapNotNull null
            val name = (k["class"] as? JsonPrimitive)?.content ?: return@mapNotNull null
            val wert = (k["score"] as? JsonPrimitive)?.content?.toFloatOrNull() ?: return@mapNotNull null
            name to wert
        }
        if (werte.isEmpty()) return Detektor.Ergebnis.Fehler("Antwort ohne verwertbare Klassen.")

        // KI-Signal: die direkte KI-Klasse gewinnt; fehlt sie, gilt 1 minus der Gegenklasse.
        val ki = werte.firstOrNull { it.first == "ai_generated" }?.second
            ?: werte.firstOrNull { it.first == "not_ai_generated" }?.let { 1f - it.second }

        // Familie: stärkste Erzeugerklasse mit mindestens 0.5. Sonst bleibt der
        // vermutete Erzeuger null.
        val familie = werte.filterNot { (k, _) -> k in KOEPFE }
            .maxByOrNull { it.second }
            ?.takeIf { it.second >= 0.5f }
            ?.first

        // Example: with only not_ai_generated 0.8 and class_a 0.6, ki is 1 - 0.8 = 0.2 and familie
        // is class_a; with class_a at 0.4, familie is null; with neither head class present, ki is
        // null.
        return Detektor.Ergebnis.Erfolg(
            Schaetzung(anbieter = name, kiWert = ki, vermuteterErzeuger = familie),
        )
    }

    private companion object {
        /** Die Task-API; die Systemeigenschaft `provenienz.hive.url` richtet sie auf einen anderen Server. */
        val ENDPUNKT: String
            get() = System.getProperty("provenienz.hive.url", "https://api.thehive.ai/api/v2/task/sync")
        /**
         * Head classes are left out of the generator search, so only the remaining classes can be
         * named as the family.
         */
        val KOEPFE = setOf("ai_generated", "not_ai_generated", "none")
        val json = Json { ignoreUnknownKeys = true; isLenient = true }
        /**
         * A single client serves every instance and every call.
         */
        val klient = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }
}

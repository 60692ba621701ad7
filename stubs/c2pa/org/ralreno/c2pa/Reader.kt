/*
 * Stand-in (stubs/): a small C2PA reader for the app, in place of the native reader of the C2PA
 * library that org.ralreno.c2pa comes from, which can't be had here. Written from the C2PA
 * specification: it finds the manifest store in JPEG (APP11), PNG (caBX), WebP (RIFF chunk C2PA)
 * and HEIC/HEIF/AVIF (the top-level C2PA uuid box), walks its JUMBF boxes, verifies the COSE_Sign1
 * claim signature (ES256/384/512, PS256/384/512, Ed25519) and its RFC 3161 time-stamp (sigTst2,
 * sigTst; with BouncyCastle), the hashed URIs of the claim, the c2pa.hash.data or
 * c2pa.hash.bmff.v2 binding and the signing certificate's validity (at the time-stamp's time, else
 * now) and chain, and reports the active manifest as JSON. Not read: remote manifests, other formats.
 */
package org.ralreno.c2pa

import co.nstant.`in`.cbor.CborBuilder
import co.nstant.`in`.cbor.CborDecoder
import co.nstant.`in`.cbor.CborEncoder
import co.nstant.`in`.cbor.model.Array as CborArray
import co.nstant.`in`.cbor.model.ByteString
import co.nstant.`in`.cbor.model.DataItem
import co.nstant.`in`.cbor.model.DoublePrecisionFloat
import co.nstant.`in`.cbor.model.HalfPrecisionFloat
import co.nstant.`in`.cbor.model.Map as CborMap
import co.nstant.`in`.cbor.model.NegativeInteger
import co.nstant.`in`.cbor.model.SimpleValue
import co.nstant.`in`.cbor.model.SimpleValueType
import co.nstant.`in`.cbor.model.SinglePrecisionFloat
import co.nstant.`in`.cbor.model.UnicodeString
import co.nstant.`in`.cbor.model.UnsignedInteger
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.Signature
import java.security.cert.CertificateExpiredException
import java.security.cert.CertificateFactory
import java.security.cert.CertificateNotYetValidException
import java.security.cert.X509Certificate
import java.security.spec.MGF1ParameterSpec
import java.security.spec.PSSParameterSpec
import java.util.Base64
import java.util.Date
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.put
import org.bouncycastle.asn1.cms.ContentInfo
import org.bouncycastle.cert.X509CertificateHolder
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder
import org.bouncycastle.tsp.TimeStampResponse
import org.bouncycastle.tsp.TimeStampToken
import org.ralreno.c2pa.manifest.StatusCodes
import org.ralreno.c2pa.manifest.ValidationResults
import org.ralreno.c2pa.manifest.ValidationStatus
import org.ralreno.c2pa.settings.C2PASettingsDefinition

/** The report on an asset's manifest store: [json] and whether the store is [isEmbedded]. */
class Reader private constructor(private val report: String) {

    fun json(): String = report

    /** Remote manifests are not read, so a store that was found is in the asset. */
    fun isEmbedded(): Boolean = true

    companion object {
        /**
         * Reads the manifest store of [bytes] of MIME type [format], checked with the trust
         * anchors of [settingsJson] (a C2PASettingsDefinition).
         * @throws C2PAError.ManifestNotFound, C2PAError.UnsupportedFormat, C2PAError.Invalid
         */
        fun fromBytes(format: String, bytes: ByteArray, settingsJson: String? = null): Reader {
            val settings = settingsJson?.let { C2PASettingsDefinition.fromJson(it) }
            val anchors = if (settings?.verify?.verifyTrust == false) emptyList()
            else settings?.trust?.trustAnchors?.let(::certificates).orEmpty()
            return try {
                val store = when (format) {
                    "image/jpeg" -> Container.jpeg(bytes)
                    "image/png" -> Container.png(bytes)
                    "image/webp" -> Container.webp(bytes)
                    "image/heic", "image/heif", "image/avif" -> Container.bmff(bytes)
                    else -> throw C2PAError.UnsupportedFormat(format)
                } ?: throw C2PAError.ManifestNotFound()
                Reader(Validation(bytes, store, anchors).report().toString())
            } catch (e: C2PAError) {
                throw e
            } catch (e: Exception) {
                throw C2PAError.Invalid("Manifest store is not readable: ${e.message}")
            }
        }

        private fun certificates(pem: String): List<X509Certificate> =
            CertificateFactory.getInstance("X.509").generateCertificates(pem.byteInputStream()).map { it as X509Certificate }
    }
}

/** Finds the JUMBF manifest store in the container formats. */
private object Container {
    private fun u16(b: ByteArray, i: Int) = ((b[i].toInt() and 0xFF) shl 8) or (b[i + 1].toInt() and 0xFF)
    fun u32(b: ByteArray, i: Int) = (u16(b, i).toLong() shl 16) or u16(b, i + 2).toLong()
    private fun u32le(b: ByteArray, i: Int) = (0..3).sumOf { (b[i + it].toLong() and 0xFF) shl (8 * it) }

    /** The C2PA usertype of the manifest store's uuid box in ISO BMFF files. */
    val C2PA_UUID = "d8fec3d61b0e483c92975828877ec481".chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    /** A top-level ISO BMFF box: [start] of the box, [content] after its header, [end]. */
    class Box(val type: String, val start: Int, val content: Int, val end: Int)

    /** The top-level boxes of an ISO BMFF file, in file order. */
    fun boxes(b: ByteArray): List<Box> {
        val list = mutableListOf<Box>()
        var i = 0
        while (i + 8 <= b.size) {
            var size = u32(b, i)
            var header = 8
            if (size == 1L) { size = (u32(b, i + 8) shl 32) or u32(b, i + 12); header = 16 }
            if (size == 0L) size = (b.size - i).toLong()
            require(size >= header && i + size <= b.size) { "box at $i runs past the file" }
            list += Box(String(b, i + 4, 4, Charsets.US_ASCII), i, i + header, i + size.toInt())
            i += size.toInt()
        }
        return list
    }

    /** The JUMBF of the uuid box with the C2PA usertype and purpose "manifest" (after its 8-byte offset). */
    fun bmff(b: ByteArray): ByteArray? {
        for (box in boxes(b)) {
            if (box.type != "uuid" || !b.copyOfRange(box.content, box.content + 16).contentEquals(C2PA_UUID)) continue
            val purpose = box.content + 20
            var end = purpose
            while (b[end].toInt() != 0) end++
            if (String(b, purpose, end - purpose, Charsets.US_ASCII) == "manifest") return b.copyOfRange(end + 9, box.end)
        }
        return null
    }

    /** The payload of the RIFF chunk C2PA; chunk sizes are little-endian, odd ones padded. */
    fun webp(b: ByteArray): ByteArray? {
        var i = 12
        while (i + 8 <= b.size) {
            val length = u32le(b, i + 4)
            if (String(b, i, 4, Charsets.US_ASCII) == "C2PA") return b.copyOfRange(i + 8, Math.toIntExact(i + 8 + length))
            i = Math.toIntExact(i + 8 + length + (length and 1))
        }
        return null
    }

    /** APP11 segments with CI "JP", joined per box instance; the one whose store is labelled c2pa. */
    fun jpeg(b: ByteArray): ByteArray? {
        val parts = LinkedHashMap<Int, ByteArrayOutputStream>()
        var i = 2
        while (i + 4 <= b.size && (b[i].toInt() and 0xFF) == 0xFF) {
            val marker = b[i + 1].toInt() and 0xFF
            if (marker == 0xDA || marker == 0xD9) break
            val length = u16(b, i + 2)
            if (marker == 0xEB && length >= 18 && b[i + 4] == 'J'.code.toByte() && b[i + 5] == 'P'.code.toByte()) {
                val instance = u16(b, i + 6)
                val z = u32(b, i + 8)
                val start = if (z == 1L) i + 12 else i + 20
                parts.getOrPut(instance) { ByteArrayOutputStream() }.write(b, start, i + 2 + length - start)
            }
            i += 2 + length
        }
        return parts.values.map { it.toByteArray() }.firstOrNull { Jumbf.isStore(it) }
    }

    /** The data of the caBX chunk. */
    fun png(b: ByteArray): ByteArray? {
        var i = 8
        while (i + 8 <= b.size) {
            val length = u32(b, i)
            val type = String(b, i + 4, 4, Charsets.US_ASCII)
            if (type == "caBX") return b.copyOfRange(i + 8, Math.toIntExact(i + 8 + length))
            if (type == "IEND") break
            i = Math.toIntExact(i + 12 + length)
        }
        return null
    }
}

/** A JUMBF superbox: its label, its place in the store, its superboxes and its content boxes. */
private class Jumbf(val label: String, val start: Int, val end: Int, val children: List<Jumbf>, val content: List<IntRange>) {

    fun child(label: String): Jumbf? = children.firstOrNull { it.label == label }

    companion object {
        fun isStore(b: ByteArray) = b.size > 16 && String(b, 4, 4, Charsets.US_ASCII) == "jumb" && parse(b, 0).label == "c2pa"

        /** The superbox at [start]; the jumd box gives the label, the rest are its boxes. */
        fun parse(b: ByteArray, start: Int): Jumbf {
            val end = boxEnd(b, start)
            val jumd = start + 8
            require(String(b, jumd + 4, 4, Charsets.US_ASCII) == "jumd") { "superbox without jumd at $start" }
            val toggles = b[jumd + 24].toInt()
            var labelEnd = jumd + 25
            if (toggles and 2 != 0) while (b[labelEnd].toInt() != 0) labelEnd++
            val label = String(b, jumd + 25, labelEnd - jumd - 25, Charsets.UTF_8)
            val children = mutableListOf<Jumbf>()
            val content = mutableListOf<IntRange>()
            var i = boxEnd(b, jumd)
            while (i + 8 <= end) {
                if (String(b, i + 4, 4, Charsets.US_ASCII) == "jumb") children += parse(b, i)
                else content += (i + 8) until boxEnd(b, i)
                i = boxEnd(b, i)
            }
            return Jumbf(label, start, end, children, content)
        }

        private fun boxEnd(b: ByteArray, i: Int): Int {
            val length = Container.u32(b, i).toInt()
            return if (length == 0) b.size else i + length
        }
    }
}

/** Checks the active manifest of [store] in [asset] and writes the report. */
private class Validation(val asset: ByteArray, val store: ByteArray, val anchors: List<X509Certificate>) {
    val success = mutableListOf<ValidationStatus>()
    val failure = mutableListOf<ValidationStatus>()
    val root = Jumbf.parse(store, 0)
    val manifest = root.children.lastOrNull() ?: throw C2PAError.ManifestNotFound()
    val base = "self#jumbf=/c2pa/${manifest.label}"
    /** The genTime of the validated time-stamp. */
    var signedAt: Date? = null

    fun cbor(box: Jumbf): DataItem = CborDecoder.decode(bytes(box.content.first())).first()
    fun bytes(range: IntRange) = store.copyOfRange(range.first, range.last + 1)

    fun report(): JsonObject {
        val claimBox = manifest.child("c2pa.claim.v2") ?: manifest.child("c2pa.claim")
            ?: throw C2PAError.Invalid("Manifest ${manifest.label} has no claim")
        val claimBytes = bytes(claimBox.content.first())
        val claim = CborDecoder.decode(claimBytes).first() as CborMap
        val digest = digestName(text(claim["alg"]), "SHA-256")
        val signer = checkSignature(claimBytes)
        val uris = listOf("created_assertions", "gathered_assertions", "assertions").flatMap { (claim[it] as? CborArray)?.dataItems.orEmpty() }
        for (uri in uris.filterIsInstance<CborMap>()) checkHashedUri(uri, digest)
        val assertions = manifest.child("c2pa.assertions")?.children.orEmpty()
        assertions.firstOrNull { it.label.startsWith("c2pa.hash.data") }?.let { checkDataHash(it, digest) }
        assertions.firstOrNull { it.label.startsWith("c2pa.hash.bmff") }?.let { checkBmffHash(it, digest) }

        val data = assertions.associateWith { box ->
            if (String(store, box.content.first().first - 4, 4, Charsets.US_ASCII) == "json") Json.parseToJsonElement(bytes(box.content.first()).toString(Charsets.UTF_8))
            else toJson(cbor(box))
        }
        val info = claim["claim_generator_info"]?.let(::toJson)
        val trusted = success.any { it.code == "signingCredential.trusted" }
        val invalid = failure.any { it.code != "signingCredential.untrusted" && it.code != "timeStamp.untrusted" }
        return buildJsonObject {
            put("active_manifest", manifest.label)
            put("manifests", buildJsonObject {
                put(manifest.label, buildJsonObject {
                    text(claim["dc:title"])?.let { put("title", it) }
                    text(claim["claim_generator"])?.let { put("claim_generator", it) }
                    info?.let { put("claim_generator_info", if (it is JsonArray) it else JsonArray(listOf(it))) }
                    put("assertions", JsonArray(assertions.map { box -> buildJsonObject { put("label", box.label); put("data", data.getValue(box)) } }))
                    // Only title, format and relationship are copied into each ingredient, while
                    // the C2PA reader's report also carries further ingredient fields such as
                    // instance_id.
                    put("ingredients", JsonArray(assertions.filter { it.label.startsWith("c2pa.ingredient") }.map { box ->
                        val d = data.getValue(box) as JsonObject
                        buildJsonObject {
                            d["dc:title"]?.let { put("title", it) }
                            d["dc:format"]?.let { put("format", it) }
                            d["relationship"]?.let { put("relationship", it) }
                        }
                    }))
                    signer?.let { cert ->
                        put("signature_info", buildJsonObject {
                            organisation(cert)?.let { put("issuer", it) }
                            put("cert_serial_number", cert.serialNumber.toString())
                            signedAt?.let { put("time", it.toInstant().toString()) }
                        })
                    }
                })
            })
            put("validation_status", C2PAJson.default.encodeToJsonElement(failure))
            // Only activeManifest is filled and ingredients' own manifests are never checked, so
            // ingredientDeltas never appear. The C2PA reader adds them for ingredients whose
            // manifests fail validation.
            put("validation_results", C2PAJson.default.encodeToJsonElement(ValidationResults(activeManifest = StatusCodes(success = success, failure = failure))))
            put("validation_state", if (invalid) "Invalid" else if (trusted) "Trusted" else "Valid")
        }
    }

    /** COSE_Sign1 over the claim, detached payload; returns the signing certificate. */
    fun checkSignature(claimBytes: ByteArray): X509Certificate? {
        val url = "$base/c2pa.signature"
        val box = manifest.child("c2pa.signature") ?: return null.also { failure += ValidationStatus("claimSignature.missing", url) }
        val sign1 = (cbor(box) as CborArray).dataItems
        val protectedBytes = (sign1[0] as ByteString).bytes
        val header = if (protectedBytes.isEmpty()) CborMap() else CborDecoder.decode(protectedBytes).first() as CborMap
        val alg = (header[UnsignedInteger(1)] as? NegativeInteger)?.value?.toInt()
        val chain = (header[UnsignedInteger(33)] ?: (sign1[1] as? CborMap)?.get(UnsignedInteger(33)))
            .let { if (it is CborArray) it.dataItems else listOfNotNull(it) }
            .map { CertificateFactory.getInstance("X.509").generateCertificate((it as ByteString).bytes.inputStream()) as X509Certificate }
        val leaf = chain.firstOrNull() ?: return null.also { failure += ValidationStatus("claimSignature.missing", url, "no signing certificate") }

        val pssDigest = when (alg) { -37 -> "SHA-256"; -38 -> "SHA-384"; -39 -> "SHA-512"; else -> null }
        val javaAlg = when (alg) {
            -7 -> "SHA256withECDSAinP1363Format"
            -35 -> "SHA384withECDSAinP1363Format"
            -36 -> "SHA512withECDSAinP1363Format"
            -8 -> "Ed25519"
            else -> pssDigest?.let { "RSASSA-PSS" }
        }
        val toBeSigned = cborBytes(CborBuilder().addArray().add("Signature1").add(protectedBytes).add(ByteArray(0)).add(claimBytes).end().build())
        val signature = (sign1[3] as ByteString).bytes
        val valid = javaAlg != null && runCatching {
            Signature.getInstance(javaAlg).run {
                initVerify(leaf.publicKey)
                pssDigest?.let { setParameter(PSSParameterSpec(it, "MGF1", MGF1ParameterSpec(it), MessageDigest.getInstance(it).digestLength, 1)) }
                update(toBeSigned)
                verify(signature)
            }
        }.getOrDefault(false)
        if (valid) success += ValidationStatus("claimSignature.validated", url, "claim signature valid")
        else failure += ValidationStatus("claimSignature.mismatch", url, if (javaAlg == null) "unsupported algorithm $alg" else "claim signature does not match")

        signedAt = checkTimeStamp(sign1[1] as? CborMap, protectedBytes, signature, claimBytes, url)
        try {
            leaf.checkValidity(signedAt ?: Date())
        } catch (e: CertificateExpiredException) {
            failure += ValidationStatus("signingCredential.expired", url, "signing certificate expired")
        } catch (e: CertificateNotYetValidException) {
            failure += ValidationStatus("signingCredential.invalid", url, "signing certificate not yet valid")
        }
        if (anchors.isNotEmpty()) {
            if (chainsToAnchor(chain)) success += ValidationStatus("signingCredential.trusted", url, "signing certificate trusted")
            else failure += ValidationStatus("signingCredential.untrusted", url, "signing certificate untrusted")
        }
        return leaf
    }

    /**
     * The RFC 3161 time-stamp in the unprotected header: sigTst2 stamps the signature, as
     * ["CounterSignature", protected, h'', bstr(CBOR(bstr(signature)))], sigTst the claim in its
     * place. Its token or a TimeStampResp is in tstTokens[0].val. Returns the genTime once validated.
     */
    fun checkTimeStamp(header: CborMap?, protectedBytes: ByteArray, signature: ByteArray, claimBytes: ByteArray, url: String): Date? {
        val v2 = header?.get("sigTst2")
        val tst = (v2 ?: header?.get("sigTst")) as? CborMap ?: return null
        return try {
            val der = (((tst["tstTokens"] as CborArray).dataItems.first() as CborMap)["val"] as ByteString).bytes
            val token = runCatching { TimeStampResponse(der).timeStampToken }.getOrNull()
                ?: TimeStampToken(ContentInfo.getInstance(der))
            val stamped = if (v2 != null) cborBytes(CborBuilder().add(signature).build()) else claimBytes
            val toBeStamped = cborBytes(CborBuilder().addArray().add("CounterSignature").add(protectedBytes).add(ByteArray(0)).add(stamped).end().build())
            val calculator = JcaDigestCalculatorProviderBuilder().build().get(token.timeStampInfo.hashAlgorithm)
            calculator.outputStream.use { it.write(toBeStamped) }
            require(calculator.digest.contentEquals(token.timeStampInfo.messageImprintDigest)) { "message imprint does not match" }
            @Suppress("UNCHECKED_CAST")
            val tsa = (token.certificates.getMatches(null) as Collection<X509CertificateHolder>).first { token.sid.match(it) }
            token.validate(JcaSimpleSignerInfoVerifierBuilder().build(tsa))
            success += ValidationStatus("timeStamp.validated", url, "timestamp validated")
            if (anchors.isNotEmpty()) {
                if (chainsToAnchor(listOf(JcaX509CertificateConverter().getCertificate(tsa)))) success += ValidationStatus("timeStamp.trusted", url, "timestamp authority trusted")
                else failure += ValidationStatus("timeStamp.untrusted", url, "timestamp authority untrusted")
            }
            token.timeStampInfo.genTime
        } catch (e: Exception) {
            failure += ValidationStatus("timeStamp.mismatch", url, "timestamp not valid: ${e.message}")
            null
        }
    }

    private fun cborBytes(items: List<DataItem>) = ByteArrayOutputStream().also { CborEncoder(it).encode(items) }.toByteArray()

    /** Each certificate is signed by the next; the last is an anchor or signed by one. */
    fun chainsToAnchor(chain: List<X509Certificate>): Boolean {
        fun signs(issuer: X509Certificate, cert: X509Certificate) =
            issuer.subjectX500Principal == cert.issuerX500Principal && runCatching { cert.verify(issuer.publicKey); true }.getOrDefault(false)
        if (chain.zipWithNext().any { (cert, issuer) -> !signs(issuer, cert) }) return false
        val last = chain.last()
        return anchors.any { it == last || signs(it, last) }
    }

    fun checkHashedUri(uri: CborMap, digest: String) {
        val url = text(uri["url"]) ?: return
        val path = url.removePrefix("self#jumbf=")
        val box = if (path.startsWith("/")) path.trim('/').split('/').drop(1).fold<String, Jumbf?>(root) { b, l -> b?.child(l) }
        else path.split('/').fold<String, Jumbf?>(manifest) { b, l -> b?.child(l) }
        val expected = (uri["hash"] as? ByteString)?.bytes
        val actual = box?.let { MessageDigest.getInstance(digest).digest(store.copyOfRange(it.start + 8, it.end)) }
        if (actual != null && actual.contentEquals(expected)) success += ValidationStatus("assertion.hashedURI.match", url, "hashed uri matched")
        else if (box == null) failure += ValidationStatus("assertion.missing", url, "assertion not found")
        else failure += ValidationStatus("assertion.hashedURI.mismatch", url, "hash does not match")
    }

    /** The asset's bytes without the exclusions (where the manifest store sits) against the hash. */
    fun checkDataHash(box: Jumbf, claimDigest: String) = checkHash(box, claimDigest, "dataHash", "data hash") { md, exclusions ->
        var position = 0
        for ((start, length) in exclusions.map { number(it["start"]).toInt() to number(it["length"]).toInt() }.sortedBy { it.first }) {
            md.update(asset, position, (start - position).coerceAtLeast(0))
            position = maxOf(position, start + length)
        }
        md.update(asset, position, asset.size - position)
    }

    /**
     * c2pa.hash.bmff.v2: each top-level box that no exclusion matches (its type is the xpath and
     * the bytes at each data offset in the box are the value), as its u64 offset and the whole box.
     */
    fun checkBmffHash(box: Jumbf, claimDigest: String) = checkHash(box, claimDigest, "bmffHash", "bmff hash") { md, exclusions ->
        for (b in Container.boxes(asset)) {
            val excluded = exclusions.any { e ->
                text(e["xpath"]) == "/${b.type}" && (e["data"] as? CborArray)?.dataItems.orEmpty().all { d ->
                    val value = ((d as CborMap)["value"] as ByteString).bytes
                    val at = b.start + number(d["offset"]).toInt()
                    asset.copyOfRange(at, at + value.size).contentEquals(value)
                }
            }
            if (!excluded) {
                md.update(ByteBuffer.allocate(8).putLong(b.start.toLong()).array())
                md.update(asset, b.start, b.end - b.start)
            }
        }
    }

    /** The hash that [feed] computes with the assertion's exclusions against its `hash`: assertion.[kind].match or .mismatch. */
    private fun checkHash(box: Jumbf, claimDigest: String, kind: String, name: String, feed: (MessageDigest, List<CborMap>) -> Unit) {
        val url = "$base/c2pa.assertions/${box.label}"
        val data = cbor(box) as CborMap
        val md = MessageDigest.getInstance(digestName(text(data["alg"]), claimDigest))
        feed(md, (data["exclusions"] as? CborArray)?.dataItems.orEmpty().map { it as CborMap })
        if (md.digest().contentEquals((data["hash"] as? ByteString)?.bytes)) success += ValidationStatus("assertion.$kind.match", url, "$name valid")
        else failure += ValidationStatus("assertion.$kind.mismatch", url, "asset hash does not match")
    }

    /** The Java name of a C2PA hash algorithm; [otherwise] where it is absent or unknown. */
    private fun digestName(alg: String?, otherwise: String) =
        when (alg) { "sha256" -> "SHA-256"; "sha384" -> "SHA-384"; "sha512" -> "SHA-512"; else -> otherwise }

    private operator fun CborMap.get(key: String): DataItem? = get(UnicodeString(key))
    private fun text(item: DataItem?) = (item as? UnicodeString)?.string
    private fun number(item: DataItem?): BigInteger = when (item) {
        is UnsignedInteger -> item.value
        is NegativeInteger -> item.value
        else -> throw C2PAError.Invalid("number expected")
    }

    /** The organisation (O) of the certificate's subject, or its common name. */
    private fun organisation(cert: X509Certificate): String? {
        val names = Regex("""(?:^|,)\s*(O|CN)=((?:\\.|[^,\\])*)""").findAll(cert.subjectX500Principal.name)
            .associate { it.groupValues[1] to it.groupValues[2].replace(Regex("""\\(.)"""), "$1") }
        return names["O"] ?: names["CN"]
    }

    private fun toJson(item: DataItem): JsonElement = when (item) {
        is CborMap -> JsonObject(item.keys.associate { key ->
            (if (key is UnicodeString) key.string else key.toString()) to toJson(item.get(key))
        })
        is CborArray -> JsonArray(item.dataItems.filter { it != SimpleValue.BREAK }.map(::toJson))
        is UnicodeString -> JsonPrimitive(item.string)
        is ByteString -> JsonPrimitive(Base64.getEncoder().encodeToString(item.bytes))
        is UnsignedInteger -> JsonPrimitive(item.value)
        is NegativeInteger -> JsonPrimitive(item.value)
        is DoublePrecisionFloat -> JsonPrimitive(item.value)
        is SinglePrecisionFloat -> JsonPrimitive(item.value)
        is HalfPrecisionFloat -> JsonPrimitive(item.value)
        is SimpleValue -> when (item.simpleValueType) {
            SimpleValueType.TRUE -> JsonPrimitive(true)
            SimpleValueType.FALSE -> JsonPrimitive(false)
            else -> JsonNull
        }
        else -> JsonNull
    }
}

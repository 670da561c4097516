/*
 * Validates published product-detail JSON and the files that carry it. readBounded reads a capped
 * stream, shardName finds a product's shard file in an index, and shardProduct pulls that
 * product's entry from the shard. parse then checks one detail body in a fixed order: size, owner,
 * source fields, the recomputed sourceHash, the apparel size conflict, URL, evidence, timestamp
 * and translations. Any failed require throws IllegalArgumentException, and missing JSON keys read
 * with get… throw JSONException.
 */
package art.dinkel.sabai

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.URI
import java.security.MessageDigest
import java.time.Instant
import java.util.Locale
import org.json.JSONObject

internal object PublicDetailRules {
    /**
     * Byte caps: BODY_LIMIT is 256 KiB for one detail body in parse, SHARD_LIMIT is 2 MiB for a
     * whole shard.
     */
    const val BODY_LIMIT = 262_144
    const val SHARD_LIMIT = 2_097_152
    /**
     * Asks for at most limit + 1 bytes in total, so an oversized stream fails after one extra byte
     * instead of being read to the end. With limit 10000, the second read asks for min(8192, 10001
     * - 8192) = 1809 bytes. UTF-8 decoding happens only once the whole body is read, so multibyte
     * characters are never split.
     */
    fun readBounded(input: InputStream, limit: Int): String {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(8_192)
        while (true) {
            val requested = minOf(buffer.size, limit + 1 - output.size())
            val count = input.read(buffer, 0, requested)
            if (count < 0) break
            output.write(buffer, 0, count)
            require(output.size() <= limit)
        }
        return output.toString(Charsets.UTF_8.name())
    }

    /**
     * Looks the id up under "products", or in the index itself when that key is absent. A missing
     * id yields "", which fails the regex and returns null. The whole name must match, so only
     * names like part-0001.json with four or more digits pass.
     */
    fun shardName(index: JSONObject, id: String): String? {
        val name = (index.optJSONObject("products") ?: index).optString(id)
        return name.takeIf { Regex("part-[0-9]{4,}\\.json").matches(it) }
    }

    /**
     * The size is checked before parsing, and a missing schemaVersion reads as 0 and fails. The
     * shard may hold at most 100 products, and the result is null when the id is absent.
     */
    fun shardProduct(raw: String, id: String): String? {
        require(raw.toByteArray(Charsets.UTF_8).size <= SHARD_LIMIT)
        return JSONObject(raw).also {
            require(it.optInt("schemaVersion") == 1)
            require(it.getJSONObject("products").length() <= 100)
        }.optJSONObject("products")?.optJSONObject(id)?.toString()
    }

    // Quotes a value as a string literal for the hash payload.
    private fun quote(value: String): String = buildString {
        append('"')
        // Backslashes and double quotes are escaped so a value cannot end its literal early. Other
        // characters from code 0x20 upward pass through unchanged.
        value.forEach { character ->
            append(
                when (character) {
                    '\\' -> "\\\\"
                    '"' -> "\\\""
                    '\b' -> ""
                    '\u000C' -> ""
                    '\n' -> ""
                    '\r' -> ""
                    '\t' -> ""
                    else -> if (character.code < 0x20) {
                        "".format(character.code)
                    } else {
                        character.toString()
                    }
                },
            )
        }
        append('"')
    }

    /**
     * Joins the quoted field values in this fixed order into a bracketed, comma-separated string,
     * then hashes its UTF-8 bytes with SHA-256. Reordering the list changes every hash, so stored
     * sourceHash values would no longer match. getString throws if any field is missing.
     */
    fun sourceHash(p: JSONObject): String {
        val payload = listOf(
            "",
            "sourceOriginalName",
            "sourceUrl",
            "sourceLabel",
            "sourceLanguage",
            "sourceDescription",
        ).joinToString(separator = ",", prefix = "[", postfix = "]") { quote(p.getString(it)) }
        val digest =
            MessageDigest.getInstance("SHA-256").digest(payload.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "".format(it) }
    }

    /**
     * The English words are guarded by lookarounds so they don't match inside longer Latin words;
     * "laptops" has a letter before "tops" and does not count.
     */
    private val apparelContext = Regex(
        listOf(
            "เสื้อ", "กางเกง", "กระโปรง", "เดรส", "ชุดชั้นใน", "ชุดนอน", """(?<![A-Za-z])(?:t-?shirts?|shirts?|crop tops?|tops?|blouses?|dresses?|skirts?|trousers?|pants|shorts|jackets?|hoodies?|underwear|bras?)(?![A-Za-z])""",
        ).joinToString("|"),
        RegexOption.IGNORE_CASE,
    )
    private val apparelSizeTail = Regex(
        "",
        RegexOption.IGNORE_CASE,
    )
    private val apparelSizeToken = Regex(
        "",
        RegexOption.IGNORE_CASE,
    )
    /**
     * Text that talks about sizes in general, such as charts or how to choose, turns the size
     * check off.
     */
    private val sizeExplanation = Regex(
        """size\s*(?:chart|guide|available|range)|sizes|how to|choose|capacity|volume|ตาราง|วิธี|ขนาดให้เลือก|ไซซ์ให้เลือก|ขนาดที่มี""",
        RegexOption.IGNORE_CASE,
    )
    private val headingLabels = setOf(
        "",
        "",
        "product description",
        "product details",
        "merchant information",
        "seller information",
    )

    /**
     * Returns a size only for apparel text that doesn't explain sizing. The size is uppercased
     * with Locale.ROOT so the result doesn't depend on the device locale.
     */
    private fun apparelSize(s: String): String? {
        if (
            !apparelContext.containsMatchIn(s) || sizeExplanation.containsMatchIn(s)
        ) {
            return null
        }
        // take(2) stops after two matches. Text with no size token, or with two or more, gives
        // null, so text with no single size never reports a conflict.
        if (apparelSizeToken.findAll(s).take(2).count() != 1) return null
        return apparelSizeTail.find(s)
            ?.groupValues
            ?.get(1)
            ?.uppercase(Locale.ROOT)
            ?.let {
                when (it) {
                    "" -> ""
                    "" -> ""
                    else -> it
                }
            }
    }

    // True when the product name and the first non-heading description line name different apparel sizes.
    fun apparelVariantConflict(originalName: String, sourceDescription: String): Boolean {
        val expected = apparelSize(originalName) ?: return false
        // The first non-empty line that is not a known heading label, compared in lowercase.
        val heading = sourceDescription
            .lineSequence()
            .map(String::trim)
            .map { it.trimStart(*charArrayOf()).trim() }
            .firstOrNull {
                it.isNotEmpty() && it.trimEnd(*charArrayOf()).lowercase(Locale.ROOT) !in headingLabels
            }
            ?: return false
        val actual = apparelSize(heading) ?: return false
        return expected != actual
    }

    fun parse(raw: String, owner: DetailOwner): PublicProductDetail {
        // The limit counts UTF-8 bytes, and each Thai character takes three of them.
        require(raw.toByteArray(Charsets.UTF_8).size <= BODY_LIMIT)
        val p = JSONObject(raw)
        require(
            p.optString("") == owner.id &&
                p.optString("sourceOriginalName") == owner.originalName,
        )
        require(
            p.optString("sourceLabel") == "ALL Online" &&
                p.getString("sourceLanguage") in setOf("", "", ""),
        )
        val source = p.getString("sourceDescription")
        require(source.isNotBlank() && source.length <= 4_000)
        // The hash ties the stored source fields together, so editing any one of them without
        // recomputing the hash is rejected.
        require(p.optString("sourceHash") == sourceHash(p))
        require(!apparelVariantConflict(owner.originalName, source)) {
            "APPAREL_SIZE source variant conflict"
        }
        val sourceUrl = p.getString("sourceUrl")
        // A malformed URL throws here, and a URL with userInfo (credentials) is refused.
        val uri = URI(sourceUrl)
        require(
            uri.scheme == "https" &&
                uri.host in setOf("", "") &&
                uri.userInfo == null,
        )
        // The evidence must name the same product and exactly the same sourceUrl string.
        val evidence = p.getJSONObject("descriptionEvidence")
        require(
            evidence.optString("kind") == "merchant-information" &&
                evidence.optString("productId") == owner.id &&
                evidence.optString("url") == sourceUrl &&
                Regex("").matches(evidence.optString("pageSha256")) &&
                evidence.optString("selector").isNotBlank(),
        )
        val retrievedAt = p.getString("retrievedAt")
        // Only checks that the value is an ISO-8601 instant; the original string is kept.
        Instant.parse(retrievedAt)
        require(p.optString("translationStatus") in setOf("pending", "complete"))
        // A description that is not a String, is blank, or is the text "null" is skipped.
        val translations = ProductLanguage.codes.mapNotNull { code ->
            val value = p.optJSONObject("translations")?.optJSONObject(code)
                ?.opt("description") as? String
            if (value.isNullOrBlank() || value == "null") {
                null
            } else {
                require(value.length <= 6_000)
                // Each kept translation must carry the detail's sourceHash, so translations of an
                // older source text are rejected.
                require(p.getJSONObject("translations").getJSONObject(code).optString("sourceHash") == p.getString("sourceHash"))
                code to value
            }
        }.toMap()
        // A "complete" status needs four usable translations, while "pending" accepts any number.
        if (p.optString("translationStatus") == "complete") require(translations.size == 4)
        return PublicProductDetail(
            owner,
            source,
            p.getString("sourceLanguage"),
            translations,
            sourceUrl,
            retrievedAt,
            raw,
        )
    }
}

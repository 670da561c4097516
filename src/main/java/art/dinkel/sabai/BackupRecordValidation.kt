/*
 * Checks a JSON record read from a backup: each listed field that is present must have the
 * expected JSON type and stay within its length, range or allowed values, and absent fields are
 * skipped. Failures throw from `require`, `requireNotNull` or date parsing. The `field` argument
 * selects context rules: "saved" allows longer names and checks `status`, and "studioPlans" checks
 * `intention`. A studio snapshot and each detection candidate are checked by the same method with
 * the "snapshot" context, so those context-only rules do not apply to them.
 */
package art.dinkel.sabai

import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

object BackupRecordValidation {
    /**
     * A field must be a string no longer than `maximum`, with no control characters other than
     * newline, carriage return and tab. JSON null passes only when `nullable` is set, since the
     * null marker is not a String.
     */
    private fun JSONObject.text(name: String, maximum: Int, nullable: Boolean = false) {
        if (!has(name) || nullable && isNull(name)) return
        val value = opt(name) as? String
            ?: throw IllegalArgumentException("Invalid $name")
        require(
            value.length <= maximum &&
                value.none { it.isISOControl() && it !in charArrayOf('\n', '\r', '\t') },
        ) { "Invalid $name" }
    }

    /**
     * NaN and infinity are rejected. With `integer`, the remainder test accepts 3.0 but rejects
     * 3.5.
     */
    private fun JSONObject.number(
        name: String,
        minimum: Double,
        maximum: Double,
        integer: Boolean = false,
        nullable: Boolean = false,
    ) {
        if (!has(name) || nullable && isNull(name)) return
        val number = opt(name) as? Number
            ?: throw IllegalArgumentException("Invalid $name")
        val value = number.toDouble()
        require(
            value.isFinite() && value in minimum..maximum &&
                (!integer || value % 1.0 == 0.0),
        ) { "Invalid $name" }
    }

    /**
     * Empty text is accepted only where the list contains "". JSON null always fails because it is
     * not a String.
     */
    private fun JSONObject.enum(name: String, values: List<String>) {
        if (!has(name)) return
        require(opt(name) is String && getString(name) in values) { "Invalid $name" }
    }

    private fun JSONObject.bool(name: String, nullable: Boolean = false) {
        if (!has(name)) return
        require(opt(name) is Boolean || (nullable && isNull(name))) { "Invalid $name" }
    }

    // Nested translations map each language to an object of translated fields.
    private fun JSONObject.translations(name: String, nested: Boolean = false) {
        if (!has(name)) return
        // A present value that is not an object makes `requireNotNull` throw
        // IllegalArgumentException.
        val byLanguage = requireNotNull(optJSONObject(name))
        byLanguage.keys().forEach { key ->
            if (nested) {
                val inner = requireNotNull(byLanguage.optJSONObject(key))
                // In nested form, every translated field of every language may be up to 20,000
                // characters.
                inner.keys().forEach { inner.text(it, 20_000) }
            } else {
                byLanguage.text(key, 20_000)
            }
        }
    }

    fun validate(record: JSONObject, field: String) {
        // Saved records allow names up to 4,096 characters, while every other context allows 160.
        record.text("name", if (field == "saved") 4_096 else 160)
        record.text("studioName", 160)
        listOf("studioId", "barcode").forEach { record.text(it, 256) }
        listOf("brand", "category", "address", "studioAddress", "sourceLabel", "source",
            "studioSource", "sourceUrl", "studioSourceUrl", "studioVerifiedAt",
            "verifiedAt", "originalLanguage").forEach { record.text(it, 4_096) }
        listOf("originalName", "nameTh", "nameThai", "nameDe", "nameRu", "nameEn")
            .forEach { record.text(it, 4_096) }
        listOf("description", "usage", "ingredients", "allergens", "nutrition", "image")
            .forEach { record.text(it, 20_000) }
        listOf("name_i18n", "description_i18n", "usage_i18n", "ingredients_i18n",
            "allergens_i18n", "nutrition_i18n").forEach { record.translations(it) }
        record.translations("translations", nested = true)
        record.text("note", 1_000)
        record.text("type", 120)
        if (record.has("date")) {
            record.text("date", 10)
            // The text, at most ten characters, must parse as an ISO local date. A parse failure
            // throws DateTimeParseException rather than IllegalArgumentException.
            require(LocalDate.parse(record.getString("date")).year in 1..9_999)
        }
        record.number("rating", 0.0, 5.0, integer = true)
        record.number("duration", 0.0, 240.0, integer = true)
        record.number("price", 0.0, 50_000.0, nullable = true)
        record.number("regularQuality", 1.0, 5.0, integer = true, nullable = true)
        listOf("lat", "studioLat").forEach { record.number(it, -90.0, 90.0, nullable = true) }
        listOf("lon", "studioLon").forEach { record.number(it, -180.0, 180.0, nullable = true) }
        record.bool("adultOptIn")
        record.bool("confirmed")
        record.bool("experienced", nullable = true)
        record.enum("adultOffer", listOf("unknown", "", "yes", "no", "offered"))
        record.enum("decision", listOf("", "unknown", "avoid", "regular", "return"))
        // Each name and allowed-values pair from `PrivateVisit.options` is checked as an enum
        // field.
        PrivateVisit.options.forEach { (name, values) -> record.enum(name, values) }
        if (field == "saved") {
            record.enum("status", listOf("", "try", "repeat", "avoid", "saved", "private", "tried"))
        }
        if (field == "studioPlans") record.enum("intention", PrivateStudioPlans.intentions)
        if (record.has("massageSequence")) {
            // The array goes to `MassageSequence.decode` and the result is discarded, so only what
            // `decode` throws fails the record here.
            MassageSequence.decode(requireNotNull(record.optJSONArray("massageSequence")))
        }
        if (record.has("studioSnapshot")) {
            validate(requireNotNull(record.optJSONObject("studioSnapshot")), "snapshot")
        }
        if (record.has("detectionEvidence")) {
            val evidence = requireNotNull(record.optJSONObject("detectionEvidence"))
            evidence.text("source", 256)
            evidence.text("proposalId", 256)
            evidence.text("studioResolution", 256)
            listOf("startedAt", "endedAt", "measuredMillis", "stayMinutes",
                "estimatedMinutes", "userDurationMinutes", "beginBufferMinutes",
                "endBufferMinutes").forEach {
                // The bound equals 2^53 − 1, the largest integer a double holds exactly, so
                // timestamps and counts stay exact.
                evidence.number(it, 0.0, 9_007_199_254_740_991.0, integer = true)
            }
            listOf("durationEdited", "massageInferred", "confirmed")
                .forEach { evidence.bool(it) }
            if (evidence.has("candidates")) {
                val candidates = requireNotNull(evidence.optJSONArray("candidates"))
                // Each candidate must be an object, because a non-object entry makes
                // `optJSONObject` return null and `requireNotNull` throw.
                repeat(candidates.length()) {
                    validate(requireNotNull(candidates.optJSONObject(it)), "snapshot")
                }
            }
        }
    }
}

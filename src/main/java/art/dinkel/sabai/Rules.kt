/*
 * Pure checks and builders for products, studios and visits. Rules validates names and editor
 * input against the backup's bounds, builds public review payloads, copies studio data into visit
 * fields and computes distances. submitVisit turns editor state into a saved visit. Validation
 * either fails inside runCatching or returns false rather than throwing to the caller, while
 * submitVisit expects input that has already been checked.
 */
package art.dinkel.sabai

import java.util.UUID
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONObject

object Rules {
    // A name fits the backup's 160-character product name.
    fun validName(name: String) = name.isNotBlank() && name.length <= 160 && name.none(Char::isISOControl)

    // A public review holds only the name, the stars and the product or studio id; the server adds
    // the device pseudonym.
    fun publicReviewResult(kind: String, id: String, name: String, rating: Int): Result<JSONObject> = runCatching {
        // Example: kind "product" with id "p1" gives the key "productId". Any other kind, or a
        // blank, control-containing or over-256-character id, makes require throw and the Result a
        // failure.
        require(kind in listOf("product", "studio") && id.isNotBlank() && id.length <= 256 && id.none(Char::isISOControl))
        // The name is checked before trimming but stored trimmed, so up to 160 characters
        // including outer spaces pass; a rating of 0 or 6 fails.
        require(validName(name) && rating in 1..5)
        JSONObject().put("${kind}Id", id).put("name", name.trim()).put("rating", rating)
    }

    // The start of a visit at a studio: its studio fields and the snapshot they came from.
    fun studioSnapshot(studio: JSONObject): JSONObject {
        // getString throws if the snapshot lacks studioId or studioName, while the other fields
        // use opt and putOpt skips the missing ones. studioSource prefers sourceLabel and falls
        // back to source.
        val snapshot = PrivateStudioPlans.studioSnapshot(studio)
        return JSONObject().put("studioId", snapshot.getString("studioId")).put("studioName", snapshot.getString("studioName"))
            .putOpt("studioAddress", snapshot.opt("address"))
            .putOpt("studioSource", snapshot.opt("sourceLabel") ?: snapshot.opt("source"))
            .putOpt("studioSourceUrl", snapshot.opt("sourceUrl"))
            .putOpt("studioVerifiedAt", snapshot.opt("verifiedAt"))
            .putOpt("studioLat", snapshot.opt("lat")).putOpt("studioLon", snapshot.opt("lon"))
            .put("studioSnapshot", snapshot)
    }

    // A new visit (no id, date or private details) at the same studio with last time's treatment.
    fun repeatVisit(visit: JSONObject): JSONObject = JSONObject().also { next ->
        listOf("studioId", "studioName", "studioAddress", "studioSource", "studioSourceUrl", "studioVerifiedAt", "studioLat",
            "studioLon", "studioSnapshot", "type", "duration", "price").forEach { key -> next.putOpt(key, visit.opt(key)) }
    }

    // Straight-line (great-circle) distance; NaN when the place has no coordinates.
    fun distanceMeters(lat: Double, lon: Double, place: JSONObject): Double {
        val placeLat = place.optDouble("lat")
        // Haversine term from the latitude and longitude differences; a 0.01 degree latitude step
        // gives about 1.1 km after the line below.
        val a = sin(Math.toRadians(placeLat - lat) / 2).pow(2) +
            cos(Math.toRadians(lat)) * cos(Math.toRadians(placeLat)) * sin(Math.toRadians(place.optDouble("lon") - lon) / 2).pow(2)
        // 6,371,000 is the mean Earth radius in meters.
        return 2 * 6_371_000.0 * asin(sqrt(a))
    }

    // A studio name, 15 to 240 minutes and a blank or valid price; the backup's bounds apply.
    fun validEditorVisit(initial: JSONObject, studioName: String, duration: String, price: String, date: String): Boolean {
        // The value is trimmed, so " 90 " passes as 90, while "90.5" returns false.
        val minutes = duration.trim().toIntOrNull() ?: return false
        // A blank price becomes JSONObject.NULL and "12.50" becomes 12.5, while text that isn't a
        // number returns false before the other checks.
        val amount: Any = if (price.isBlank()) JSONObject.NULL else price.trim().toDoubleOrNull() ?: return false
        // Any exception from BackupRecordValidation.validate turns into false through runCatching.
        return studioName.isNotBlank() && minutes in 15..240 && runCatching {
            BackupRecordValidation.validate(
                JSONObject().put("studioName", studioName.trim()).put("duration", minutes).put("price", amount).put("date", date),
                "visits",
            )
        }.isSuccess
    }
}

// Builds the visit from the editor over a copy of initial, so its id and studio fields are kept; a
// new visit gets a new id. The sequence is written only when edited and decodable.
internal fun submitVisit(
    save: (JSONObject) -> Unit,
    initial: JSONObject,
    studioName: String,
    type: String,
    duration: String,
    price: String,
    date: String,
    rating: Int,
    note: String,
    adultOptIn: Boolean,
    adultOffer: String,
    decision: String,
    decoded: Result<List<MassageStep>>,
    privateVisit: JSONObject,
    sequenceEdited: Boolean,
    privateDeleted: Boolean,
) {
    // toInt throws on a duration that isn't a whole number, so the duration must already have
    // passed a check such as validEditorVisit. A price that doesn't parse is stored as null.
    val visit = JSONObject(initial.toString())
        .put("id", initial.optString("id").ifBlank { UUID.randomUUID().toString() })
        .put("studioName", studioName.trim()).put("type", type).put("duration", duration.trim().toInt())
        .put("price", price.trim().toDoubleOrNull() ?: JSONObject.NULL).put("date", date).put("rating", rating).put("note", note)
    // Otherwise the sequence copied from initial, if any, stays as it was.
    if (sequenceEdited && decoded.isSuccess) visit.put(MassageSequence.KEY, MassageSequence.encode(decoded.getOrThrow()))
    // The private draft is a copy of privateVisit with adultOptIn, adultOffer and decision
    // overwritten.
    val draft = JSONObject(privateVisit.toString()).put("adultOptIn", adultOptIn).put("adultOffer", adultOffer).put("decision", decision)
    save(PrivateVisit.patch(visit, draft, privateDeleted))
}

/*
 * Normalizes the sensitive fields of a visit JSON record and strips them out. read maps each
 * option field to an allowed value or unknown, and keeps regularQuality only as a whole number
 * from 1 to 5. clear and patch work on reparsed copies, so the objects passed in stay unchanged.
 * assessment builds its flags from the raw visit.
 */
package art.dinkel.sabai

import org.json.JSONObject

object PrivateVisit {
    val sensitiveKeys = listOf("adultOptIn", "adultOffer", "decision", "clothing", "offerReaction", "boundaryResponse", "regularQuality")

    val options = mapOf(
        "clothing" to listOf("unknown", "clothed", "underwear", "nude"),
        "offerReaction" to listOf("unknown", "declined", "accepted", "no_offer"),
        "boundaryResponse" to listOf("unknown", "respected", "repeated", "pressure")
    )

    fun read(visit: JSONObject): JSONObject {
        val output = JSONObject()
        options.forEach { (key, allowed) ->
            output.put(key, visit.optString(key).takeIf { it in allowed } ?: "unknown")
        }
        val quality = (visit.opt("regularQuality") as? Number)?.toDouble()
        // E.g. 4.0 becomes 4, while 4.5, 0 or a string become JSON null.
        output.put("regularQuality", if (quality != null && quality in 1.0..5.0 && quality % 1.0 == 0.0) quality.toInt() else JSONObject.NULL)
        return output
    }

    fun clear(visit: JSONObject): JSONObject = JSONObject(visit.toString()).also { copy -> sensitiveKeys.forEach(copy::remove) }

    fun patch(base: JSONObject, draft: JSONObject, deleted: Boolean = false): JSONObject =
        JSONObject(base.toString()).also { output ->
            sensitiveKeys.forEach { key ->
                output.remove(key)
                // Every sensitive key comes from the draft and not from the base, so a key missing
                // from the draft is removed, and deleted removes all of them.
                if (!deleted && draft.has(key)) output.put(key, draft.get(key))
            }
        }

    fun assessment(visit: JSONObject): JSONObject {
        val normalized = read(visit)
        return JSONObject()
            .put("regularQuality", normalized.get("regularQuality"))
            .put("boundaryConcern", visit.optString("boundaryResponse") in listOf("repeated", "pressure"))
            .put("noOffer", visit.optString("adultOffer") == "no" || visit.optString("offerReaction") == "no_offer")
    }
}

package art.dinkel.sabai

import org.json.JSONObject

object PrivateVisit {
    val sensitiveKeys = listOf("adultOptIn", "adultOffer", "decision", "clothing", "offerReaction", "boundaryResponse", "regularQuality")

    val options = mapOf(
        "clothing" to listOf("unknown", "clothed", "underwear", "nude"),
        "offerReaction" to listOf("unknown", "declined", "accepted", "no_offer"),
        "boundaryResponse" to listOf("unknown", "respected", "repeated", "pressure")
    )

    fun read(v: JSONObject): JSONObject {
        val output = JSONObject()
        options.forEach { (key, allowed) ->
            output.put(key, v.optString(key).takeIf { it in allowed } ?: "unknown")
        }
        val quality = v.opt("regularQuality") as? Number
        val qualityValue = quality?.toDouble()
        // Only whole numbers 1 to 5 survive. For example, 3.0 becomes 3 and 3.5 becomes null.
        output.put("regularQuality", if (qualityValue != null && qualityValue in 1.0..5.0 && qualityValue % 1.0 == 0.0) qualityValue.toInt() else JSONObject.NULL)
        return output
    }

    fun clear(v: JSONObject): JSONObject = JSONObject(v.toString()).also { copy -> sensitiveKeys.forEach(copy::remove) }

    fun patch(base: JSONObject, draft: JSONObject, deleted: Boolean = false): JSONObject =
        JSONObject(base.toString()).also { output ->
            sensitiveKeys.forEach { key ->
                output.remove(key)
                // Sensitive keys absent from the draft are removed rather than kept from base.
                // deleted=true strips them all.
                if (!deleted && draft.has(key)) output.put(key, draft.get(key))
            }
        }

    fun assessment(v: JSONObject): JSONObject {
        val normalized = read(v)
        return JSONObject()
            .put("regularQuality", normalized.get("regularQuality"))
            .put("boundaryConcern", v.optString("boundaryResponse") in listOf("repeated", "pressure"))
            .put("noOffer", v.optString("adultOffer") == "no" || v.optString("offerReaction") == "no_offer")
    }
}

/*
 * Keeps saved studio plans in the studioPlans array of a JSON root and turns studio, plan and
 * visit records into snapshots and map pins. Each snapshot comes from studioSnapshot, which
 * requires an ID and a name and keeps coordinates only when both are finite and in range.
 * setStudioPlan and removeStudioPlan serialize the root, reparse it and replace the array on that
 * copy, so the given root is left unchanged. Pins are built from the lat, lon, studioId and
 * studioName fields of the records.
 */
package art.dinkel.sabai

import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

object PrivateStudioPlans {
    const val KEY = "studioPlans"
    data class Pin(val studioId: String, val studioName: String, val lat: Double, val lon: Double, val kind: String)

    val intentions = listOf("try", "return", "regular", "avoid")

    /**
     * Returns an empty list when the array is absent, and entries that are not objects are dropped
     * instead of failing.
     */
    fun plans(root: JSONObject): List<JSONObject> {
        val values = root.optJSONArray(KEY) ?: return emptyList()
        return (0 until values.length()).mapNotNull(values::optJSONObject)
    }

    fun studioSnapshot(studio: JSONObject): JSONObject {
        // Both spellings are accepted: studioId is used before id and studioName before name, with
        // a fallback when the first is blank; the name is trimmed but the ID is not.
        val id = studio.optString("studioId").ifBlank { studio.optString("id") }
        val name = studio.optString("studioName").ifBlank { studio.optString("name") }.trim()
        require(id.isNotBlank() && name.isNotBlank()) { "Studio requires a stable ID and name" }
        val origin = JSONObject().put("studioId", id).put("studioName", name)
        listOf("name", "sourceLabel", "source", "sourceUrl", "address", "verifiedAt").forEach { key ->
            when (val value = studio.opt(key)) { is String -> origin.put(key, value); else -> Unit }
        }
        // Coordinates must be JSON numbers, so a numeric string gives null and is left out; both
        // must pass, e.g. lat 95.0 drops lat and lon together.
        val lat = ((studio.opt("lat") ?: studio.opt("studioLat")) as? Number)?.toDouble()
        val lon = ((studio.opt("lon") ?: studio.opt("studioLon")) as? Number)?.toDouble()
        if (lat != null && lon != null && lat.isFinite() && lon.isFinite() && lat in -90.0..90.0 && lon in -180.0..180.0) {
            origin.put("lat", lat).put("lon", lon)
        }
        return origin
    }

    fun visitSnapshot(plan: JSONObject): JSONObject =
        studioSnapshot(plan).apply {
            put("id", getString("studioId"))
            put("name", getString("studioName"))
            // A label is derived only when neither source field came through, e.g. an ID like
            // manual-abc with a blank studioSource gets Eigene Eingabe.
            if (!has("sourceLabel") && !has("source")) put(
                "sourceLabel",
                plan.optString("studioSource").ifBlank { if (getString("studioId").startsWith("manual-")) "Eigene Eingabe" else "OpenStreetMap" }
            )
            listOf("sourceUrl" to "studioSourceUrl", "address" to "studioAddress", "verifiedAt" to "studioVerifiedAt").forEach { (target, source) ->
                if (!has(target) && plan.has(source)) put(target, plan.opt(source))
            }
            // A top-level verifiedAt on the plan replaces any value copied earlier.
            if (plan.has("verifiedAt")) put("verifiedAt", plan.opt("verifiedAt"))
        }.let(Rules::studioSnapshot)

    /**
     * The uuid parameter lets callers fix the value; the manual- prefix is what visitSnapshot
     * checks to choose its label.
     */
    fun manualStudio(name: String, uuid: () -> String = { UUID.randomUUID().toString() }): JSONObject =
        studioSnapshot(JSONObject().put("studioId", "manual-${uuid()}").put("studioName", name))

    fun setStudioPlan(root: JSONObject, studio: JSONObject, intention: String = "try"): JSONObject {
        require(intention in intentions) { "Invalid studio intention" }
        val snapshot = studioSnapshot(studio)
        // Plans are matched by studioId alone, so saving the same studio twice replaces its entry
        // instead of adding a duplicate.
        val id = snapshot.getString("studioId")
        val current = plans(root)
        // Works on a copy so the plans inside root stay untouched; the updated plan goes first.
        val next = JSONObject((current.firstOrNull { it.optString("studioId") == id } ?: snapshot).toString()).put("intention", intention)
        return JSONObject(root.toString()).put(KEY, JSONArray(listOf(next) + current.filterNot { it.optString("studioId") == id }))
    }

    fun removeStudioPlan(root: JSONObject, studioId: String): JSONObject =
        JSONObject(root.toString()).put(KEY, JSONArray(plans(root).filterNot { it.optString("studioId") == studioId }))

    private fun pins(records: List<JSONObject>, kind: String): List<Pin> =
        records.mapNotNull { record ->
            val lat = record.opt("lat") as? Number ?: return@mapNotNull null
            val lon = record.opt("lon") as? Number ?: return@mapNotNull null
            val id = record.optString("studioId"); if (id.isBlank()) return@mapNotNull null
            Pin(id, record.optString("studioName"), lat.toDouble(), lon.toDouble(), kind)
        }.filter { it.lat.isFinite() && it.lon.isFinite() && it.lat in -90.0..90.0 && it.lon in -180.0..180.0 }
    fun studioPlanPins(plans: List<JSONObject>) = pins(plans, "plan")
    fun visitPins(visits: List<JSONObject>) = pins(visits, "visit")
}

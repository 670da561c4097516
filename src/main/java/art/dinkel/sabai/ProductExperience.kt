/*
 * Derives a three-state "experienced" flag from a product record, turns it into a lookup key, and
 * indexes saved records by id.
 */
package art.dinkel.sabai

import org.json.JSONObject

internal object ProductExperience {
    fun value(record: JSONObject?): Boolean? {
        record ?: return null
        if (record.has("experienced")) {
            // An explicit field always wins; a non-Boolean value gives null, and status alone can
            // only give true.
            return record.opt("experienced") as? Boolean
        }
        return if (record.optString("status") in setOf("repeat", "tried")) true else null
    }

    fun key(record: JSONObject?): String = when (value(record)) {
        true -> "experiencedYes"
        false -> "experiencedNo"
        null -> "experiencedUnknown"
    }

    /**
     * Blank ids are dropped; for duplicate ids the later record wins.
     */
    fun index(saved: List<JSONObject>): Map<String, JSONObject> =
        saved.filter { it.optString("id").isNotBlank() }.associateBy { it.optString("id") }
}

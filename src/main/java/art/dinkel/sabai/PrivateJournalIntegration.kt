/*
 * Edits a journal kept in one root JSONObject by rewriting its saved, visits and studioPlans
 * arrays in place, and hands plan and backup logic to PrivateStudioPlans and PortableBackup.
 * Saving a visit can consume a proposal from visitDetectionSession. When a baseline is given, only
 * the user's edits are merged onto the stored visit. Removals and clear throw while that session's
 * status is active.
 */
package art.dinkel.sabai

import org.json.JSONArray
import org.json.JSONObject

object PrivateJournalIntegration {
    fun knownStudios(root: JSONObject): List<JSONObject> {
        val plans = PrivateStudioPlans.plans(root)
        val history = root.optJSONArray("visits")?.objects().orEmpty()
        // Plans come first, then visits, and nothing is de-duplicated between the two lists.
        return plans + history
    }

    fun saveVisit(root: JSONObject, visit: JSONObject, baseline: JSONObject? = null) {
        val current = root.optJSONArray("visits")?.objects().orEmpty()
        val before = current.firstOrNull { it.optString("id") == visit.optString("id") }
        // With both a stored record and a baseline, only fields the user changed since the
        // baseline are applied, so other later changes to the stored record are kept; otherwise
        // the incoming visit is copied whole.
        val reviewed = if (before != null && baseline != null) patchVisit(before, baseline, visit) else JSONObject(visit.toString())
        val sessionId = reviewed.optString("detectionSessionId")
        val proposalId = reviewed.optString("detectionProposalId")
        // Both detection ids must be present, or both absent; only one of them throws
        // IllegalArgumentException.
        require(sessionId.isBlank() == proposalId.isBlank())
        if (sessionId.isNotBlank()) {
            val session = root.getJSONObject("visitDetectionSession")
            // The visit must belong to the current session, and that session must no longer be
            // active; a missing session throws from getJSONObject.
            check(session.getString("id") == sessionId && session.getString("status") != "active")
            val proposals = session.getJSONArray("proposals").objects()
            check(proposals.any { it.getString("id") == proposalId }) { "Proposal already consumed or replaced" }
            check(reviewed.optJSONObject("detectionEvidence") != null)
            // Once the proposal is dropped, a second save with the same proposal id fails the
            // check above.
            session.put("proposals", JSONArray(proposals.filterNot { it.getString("id") == proposalId }))
            reviewed.put("confirmed", true).remove("detectionSessionId")
            reviewed.remove("detectionProposalId")
        }
        // Writes the saved duration onto the copied evidence and flags a difference from
        // estimatedMinutes, e.g. duration 45 against estimate 40 gives durationEdited true; getInt
        // throws if duration is missing.
        reviewed.optJSONObject("detectionEvidence")?.let { evidence ->
            evidence.put("userDurationMinutes", reviewed.getInt("duration"))
                .put("durationEdited", reviewed.getInt("duration") != evidence.optInt("estimatedMinutes"))
        }
        // The saved visit goes first, and any older record with the same id is dropped.
        root.put("visits", JSONArray(listOf(reviewed) + current.filterNot { it.optString("id") == reviewed.optString("id") }))
    }

    // Applies the fields that differ between baseline and edited onto a copy of latest.
    fun patchVisit(latest: JSONObject, baseline: JSONObject, edited: JSONObject): JSONObject {
        val merged = JSONObject(latest.toString())
        // id is left out, so the result keeps the stored id. A key counts as changed when it is on
        // one side only or its values differ deeply; e.g. baseline rating 3 and edited rating 4
        // puts 4, and a key only in baseline is removed.
        val keys = (baseline.keys().asSequence() + edited.keys().asSequence()).toSet() - "id"
        for (key in keys) {
            val changed = baseline.has(key) != edited.has(key) || !baseline.opt(key).same(edited.opt(key))
            if (changed) if (edited.has(key)) merged.put(key, edited.get(key)) else merged.remove(key)
        }
        return merged
    }

    /**
     * Deep equality: objects need equal key sets and equal values, arrays need equal length and
     * equal elements, and numbers compare as doubles, so 3 and 3.0 are equal.
     */
    private fun Any?.same(other: Any?): Boolean = when {
        this is JSONObject && other is JSONObject -> keys().asSequence().toSet() == other.keys().asSequence().toSet() &&
            keys().asSequence().all { key -> opt(key).same(other.opt(key)) }
        this is JSONArray && other is JSONArray -> length() == other.length() &&
            (0 until length()).all { index -> opt(index).same(other.opt(index)) }
        this is Number && other is Number -> toDouble() == other.toDouble()
        else -> this == other
    }

    fun setPlan(root: JSONObject, studio: JSONObject, intention: String) {
        // Only the studioPlans array from the returned object is written back to root.
        root.put("studioPlans", PrivateStudioPlans.setStudioPlan(root, studio, intention).getJSONArray("studioPlans"))
    }

    fun removePlan(root: JSONObject, id: String) {
        check(root.optJSONObject("visitDetectionSession")?.optString("status") != "active")
        root.put("studioPlans", PrivateStudioPlans.removeStudioPlan(root, id).getJSONArray("studioPlans"))
    }
    fun removeProduct(root: JSONObject, id: String) = removeRecord(root, "saved", id)
    fun removeVisit(root: JSONObject, id: String) = removeRecord(root, "visits", id)

    private fun removeRecord(root: JSONObject, kind: String, id: String) {
        check(root.optJSONObject("visitDetectionSession")?.optString("status") != "active")
        val current = root.optJSONArray(kind)?.objects().orEmpty()
        root.put(kind, JSONArray(current.filterNot { it.optString("id") == id }))
    }

    fun merge(root: JSONObject, imported: JSONObject) {
        val merged = PortableBackup.merge(root, imported)
        // Only these three arrays are copied back, and only if the merge result has them, so the
        // detection session and other root fields stay untouched.
        listOf("saved", "visits", "studioPlans").filter { merged.has(it) }.forEach { root.put(it, merged.get(it)) }
    }

    fun clear(root: JSONObject) {
        check(root.optJSONObject("visitDetectionSession")?.optString("status") != "active")
        root.put("saved", JSONArray()).put("visits", JSONArray()).put("studioPlans", JSONArray())
        // Once the session is removed, a later saveVisit that carries detection ids fails at
        // getJSONObject.
        root.remove("visitDetectionSession")
    }
}

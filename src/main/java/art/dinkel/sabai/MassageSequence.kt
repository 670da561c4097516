/*
 * Holds a massage plan as a list of MassageStep values, capped at MAX_STEPS, and stores it in a
 * visit JSONObject under KEY. The editing helpers return new lists instead of changing their
 * input. encode and decode turn steps into region/view objects and back, and read and withSteps
 * apply that to a visit.
 */
package art.dinkel.sabai

import org.json.JSONArray
import org.json.JSONObject

object MassageSequence {
    const val KEY = "massageSequence"
    const val MAX_STEPS = 60
    val views = listOf("front", "back")
    val legacyRegionIds = listOf(
        "head", "neck", "shoulders", "upper_back", "lower_back", "chest", "abdomen",
        "left_arm", "right_arm", "left_hand", "right_hand", "hips",
        "left_thigh", "right_thigh", "left_calf", "right_calf", "left_foot", "right_foot"
    )
    val regionIds = legacyRegionIds + listOf(
        "left_back", "right_back", "buttocks", "left_leg", "right_leg", "turn_over"
    )
    /**
     * The back view starts with the two back halves and the buttocks, and any other view starts
     * with chest and abdomen; the limbs and head follow either way.
     */
    fun primaryRegions(view: String) = (if (view == "back") listOf("left_back", "right_back", "buttocks") else listOf("chest", "abdomen")) +
        listOf("left_arm", "right_arm", "left_leg", "right_leg", "left_hand", "right_hand", "head")
    /**
     * The step holds the view being turned to: view "back" adds turn_over with "front".
     */
    fun turn(steps: List<MassageStep>, view: String): List<MassageStep> =
        add(steps, MassageStep("turn_over", if (view == "back") "front" else "back"))
    /**
     * At MAX_STEPS the step is dropped without an error.
     */
    fun add(steps: List<MassageStep>, step: MassageStep): List<MassageStep> = if (steps.size < MAX_STEPS) steps + step else steps
    fun undo(steps: List<MassageStep>): List<MassageStep> = steps.dropLast(1)
    fun delete(steps: List<MassageStep>, index: Int): List<MassageStep> = steps.filterIndexed { i, _ -> i != index }
    fun move(steps: List<MassageStep>, from: Int, to: Int): List<MassageStep> {
        if (from !in steps.indices || to !in steps.indices) return steps
        // Example: for [a,b,c] with from 0 and to 2, removing a gives [b,c], and inserting it at 2
        // gives [b,c,a].
        val list = steps.toMutableList(); list.add(to, list.removeAt(from)); return list.toList()
    }
    fun encode(steps: List<MassageStep>): JSONArray {
        require(steps.size <= MAX_STEPS)
        return JSONArray(steps.map { JSONObject().put("region", it.regionId).put("view", it.view) })
    }
    fun decode(value: JSONArray?): List<MassageStep> {
        if (value == null) return emptyList()
        require(value.length() <= MAX_STEPS)
        return (0 until value.length()).map { i ->
            val entry = value.getJSONObject(i)
            // Older entries store the region under "regionId"
            MassageStep(entry.optString("region").ifBlank { entry.getString("regionId") }, entry.getString("view"))
        }
    }
    fun read(visit: JSONObject): List<MassageStep> = decode(visit.optJSONArray(KEY))
    /**
     * The toString round trip copies the visit, so the caller's object stays unchanged.
     */
    fun withSteps(visit: JSONObject, steps: List<MassageStep>): JSONObject =
        JSONObject(visit.toString()).put(KEY, encode(steps))
}

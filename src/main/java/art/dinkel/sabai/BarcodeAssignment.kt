/*
 * Immutable state of one barcode assignment, saved and restored as a JSON string so that it
 * outlives the screen.
 */
package art.dinkel.sabai

import org.json.JSONObject

// The barcode being assigned. Every scan and every clear bumps the generation, so a lookup or photo
// result started for an older one can be told apart and dropped.
data class BarcodeAssignment(
    val code: String = "",
    val generation: Int = 0,
    val recovering: Boolean = false,
    val productId: String = "",
) {
    /**
     * Builds a fresh value, so recovering and productId reset; from generation 3, begin("123")
     * gives code 123 at generation 4.
     */
    fun begin(code: String) = BarcodeAssignment(code, generation + 1)

    fun select(productId: String) = copy(productId = productId)

    /**
     * Keeps only the bumped generation, so code and productId go empty.
     */
    fun clear() = BarcodeAssignment(generation = generation + 1)

    // Only the lookup of the current generation moves it into recovery.
    fun recover(generation: Int) = if (generation == this.generation) copy(recovering = true) else this

    fun checkpoint(): String = JSONObject().put("code", code).put("generation", generation)
        .put("recovering", recovering).put("productId", productId).toString()

    companion object {
        // Inverse of checkpoint; a missing key makes org.json throw.
        fun restore(value: String) = JSONObject(value).let {
            BarcodeAssignment(it.getString("code"), it.getInt("generation"), it.getBoolean("recovering"), it.getString("productId"))
        }
    }
}

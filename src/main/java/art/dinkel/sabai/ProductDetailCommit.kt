/*
 * Keeps the save rules for a rating and for product detail edits out of the composables. Tiny
 * accessors read and write Compose state holders, and the commit functions pass current or
 * overriding values to save callbacks supplied by the caller. commitRating is the shared path:
 * saveRating reaches it with the values in state, and commitExperienced reaches it with a new
 * experienced flag plus the extra field "experienced", while updateRating calls the callbacks on
 * its own. A pending-request flag keeps "rating" in the changed fields across calls until one save
 * succeeds. productDetailCommit follows the same pattern with its dirty flag, and switches from a
 * whole save to a field update once the product is remembered; in every path, state changes only
 * after a callback returns true.
 */
package art.dinkel.sabai

import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * These accessors read and write the holder's value directly, so the commit functions can take the
 * holders themselves and work on whatever values they hold at call time.
 */
private fun ratingValue(state: MutableIntState) = state.intValue

private fun setRatingValue(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun textValue(state: MutableState<String>) = state.value

private fun setTextValue(state: MutableState<String>, value: String) {
    state.value = value
}

private fun booleanValue(state: MutableState<Boolean>) = state.value

private fun setBooleanValue(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun experiencedValue(state: MutableState<Boolean?>) = state.value

private fun setExperiencedValue(state: MutableState<Boolean?>, value: Boolean?) {
    state.value = value
}

// Saves through onUpdateRating when it is given, else through onSave. On success the rating
// is marked saved and a pending rating request is cleared.
private fun commitRating(
    onSave: (Int, String, Boolean?) -> Boolean,
    onUpdateRating: ((Int, String, Boolean?, Set<String>) -> Boolean)?,
    rating: MutableIntState,
    note: MutableState<String>,
    experienced: MutableState<Boolean?>,
    collectivePending: MutableState<Boolean>,
    saved: MutableState<Boolean>,
    ratingScore: Int = ratingValue(rating),
    noteValue: String = textValue(note),
    experiencedFlagValue: Boolean? = experiencedValue(experienced),
    extraChangedFields: Set<String> = emptySet(),
): Boolean {
    // A pending rating request adds "rating" to the caller's extra fields, so an experienced
    // change made while a request is pending sends {"experienced", "rating"}.
    val changedFields = extraChangedFields + if (ratingRequested(collectivePending)) {
        setOf("rating")
    } else {
        emptySet()
    }
    // The safe call yields null only when onUpdateRating is absent, so onSave runs only in that
    // case and never after a failed update.
    val pendingSaved = onUpdateRating?.invoke(
        ratingScore,
        noteValue,
        experiencedFlagValue,
        changedFields,
    ) ?: onSave(ratingScore, noteValue, experiencedFlagValue)
    // On failure both flags stay as they were, so the rating request stays pending and the next
    // save reports "rating" again.
    if (pendingSaved) {
        // saved is only ever set to true here; no function in this file sets it back to false.
        setSavedValue(saved, true)
        setRatingRequested(collectivePending, false)
    }
    // The result goes back to the caller, which is how commitExperienced knows whether to store
    // the new flag.
    return pendingSaved
}

// The product detail section's commit: a remembered product sends only the changed fields through
// saveEdits, a new one is saved whole. A changed star value adds "rating" to the fields; on success
// the product is remembered and the star change no longer pending.
internal fun productDetailCommit(
    saveEdits: (Int, String, Boolean, Set<String>) -> Boolean,
    save: (Int, String, Boolean) -> Boolean,
    rating: MutableIntState,
    status: MutableState<String>,
    experienced: MutableState<Boolean>,
    ratingDirty: MutableState<Boolean>,
    remembered: MutableState<Boolean>,
    nextStatus: String = textValue(status),
    fields: Set<String> = emptySet(),
): Boolean {
    // Example: fields {"status"} with ratingDirty true sends {"status", "rating"}; with
    // ratingDirty false and no fields, saveEdits still runs with an empty set.
    val changedFields = fields + if (booleanValue(ratingDirty)) setOf("rating") else emptySet()
    // While remembered is false, save receives all three values and the computed field set goes
    // unused.
    val committed = if (booleanValue(remembered)) {
        // nextStatus defaults to the status holder's text; passing another value commits that text
        // without this function ever writing status.
        saveEdits(ratingValue(rating), nextStatus, booleanValue(experienced), changedFields)
    } else {
        save(ratingValue(rating), nextStatus, booleanValue(experienced))
    }
    if (committed) {
        // The dirty flag is cleared after either path, since the whole save also carries the
        // current star value.
        setBooleanValue(ratingDirty, false)
        // From now on commits take the saveEdits path with only the changed fields.
        setBooleanValue(remembered, true)
    }
    return committed
}

/**
 * Calls commitRating with every value read from state and drops its Boolean result, so the outcome
 * shows only through saved and collectivePending.
 */
private fun saveRating(
    onSave: (Int, String, Boolean?) -> Boolean,
    onUpdateRating: ((Int, String, Boolean?, Set<String>) -> Boolean)?,
    rating: MutableIntState,
    note: MutableState<String>,
    experienced: MutableState<Boolean?>,
    collectivePending: MutableState<Boolean>,
    saved: MutableState<Boolean>,
) {
    // The defaults read the current rating, note and experienced values from state at call time.
    commitRating(onSave, onUpdateRating, rating, note, experienced, collectivePending, saved)
}

// Passes the current values on without marking the rating saved.
private fun updateRating(
    onSave: (Int, String, Boolean?) -> Boolean,
    onUpdateRating: ((Int, String, Boolean?, Set<String>) -> Boolean)?,
    rating: MutableIntState,
    note: MutableState<String>,
    experienced: MutableState<Boolean?>,
    collectivePending: MutableState<Boolean>,
) {
    // Only this branch can clear the pending request; the onSave path leaves it set and ignores
    // the result.
    if (onUpdateRating != null) {
        // Example: with a request pending the update carries {"rating"}; without one it carries an
        // empty set, even though all three values are sent.
        val changedFields = if (ratingRequested(collectivePending)) setOf("rating") else emptySet()
        // The experienced value goes out as held, null included, since this path has no override.
        if (onUpdateRating(ratingValue(rating), textValue(note), experiencedValue(experienced), changedFields)) {
            setRatingRequested(collectivePending, false)
        }
    } else {
        onSave(ratingValue(rating), textValue(note), experiencedValue(experienced))
    }
}

// Commits the new experienced flag and keeps it only when the save succeeds.
private fun commitExperienced(
    value: Boolean?,
    onSave: (Int, String, Boolean?) -> Boolean,
    onUpdateRating: ((Int, String, Boolean?, Set<String>) -> Boolean)?,
    rating: MutableIntState,
    note: MutableState<String>,
    experienced: MutableState<Boolean?>,
    collectivePending: MutableState<Boolean>,
    saved: MutableState<Boolean>,
) {
    // The new flag is sent to the save before the state holds it, and the existing experienced
    // value is overridden only for this call.
    if (commitRating(
            onSave,
            onUpdateRating,
            rating,
            note,
            experienced,
            collectivePending,
            saved,
            experiencedFlagValue = value,
            extraChangedFields = setOf("experienced"),
        )
    ) {
        // Writing the state only after a successful save means a failed save leaves the previous
        // flag, null included, still shown.
        setExperiencedValue(experienced, value)
    }
}

/**
 * The setters from here on follow the same pattern: each puts the given value into its holder as
 * is, with no check.
 */
private fun setPhotoUri(state: MutableState<Uri?>, value: Uri?) {
    state.value = value
}

/**
 * This flag marks a rating request that has not yet been sent through a successful save; both save
 * paths read it to decide whether "rating" is a changed field.
 */
private fun ratingRequested(state: MutableState<Boolean>) = state.value

/**
 * Cleared only after a successful update in commitRating or updateRating; nothing in this file
 * sets it to true.
 */
private fun setRatingRequested(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun savedValue(state: MutableState<Boolean>) = state.value

private fun setSavedValue(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun pendingValue(state: MutableState<Boolean>) = state.value

private fun setPendingValue(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Unlike the private helpers around it, this one is internal, so other files in the module can
 * call it.
 */
internal fun setSearchText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setRepository(state: MutableState<VaultRepository?>, value: VaultRepository?) {
    state.value = value
}

private fun setProductJson(state: MutableState<JSONObject?>, value: JSONObject?) {
    state.value = value
}

private fun setSelectedCount(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setSelectedIndex(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setDetailJson(state: MutableState<JSONObject?>, value: JSONObject?) {
    state.value = value
}

private fun setSourceJson(state: MutableState<JSONObject?>, value: JSONObject?) {
    state.value = value
}

private fun setNameText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setResultJson(state: MutableState<JSONObject?>, value: JSONObject?) {
    state.value = value
}

private fun setProductList(state: MutableState<List<JSONObject>>, value: List<JSONObject>) {
    state.value = value
}

private fun setLabelText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setWork(state: MutableState<QuietWork?>, value: QuietWork?) {
    state.value = value
}

private fun setTitleText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setWorkResult(state: MutableState<QuietWork?>, value: QuietWork?) {
    state.value = value
}

private fun setCounts(state: MutableState<Map<String, Int>?>, value: Map<String, Int>?) {
    state.value = value
}

private fun setTotals(state: MutableState<Map<String, Int>?>, value: Map<String, Int>?) {
    state.value = value
}

private fun setAssignment(state: MutableState<BarcodeAssignment?>, value: BarcodeAssignment?) {
    state.value = value
}

private fun setErrorText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setManualBarcodeText(state: MutableState<String>, value: String) {
    state.value = value
}

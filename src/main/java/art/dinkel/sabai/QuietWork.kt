package art.dinkel.sabai

// Progress of a long task. fraction is null unless completed lies in
// 0..total; the indicator is then indeterminate.
data class QuietWork(
    // Key for the QuietCopy text of the current stage.
    val stage: String,
    val completed: Int? = null,
    val total: Int? = null
) {
    /**
     * 3 of 4 gives 0.75. A total of 0, or 5 of 4, gives null, so it never divides by zero.
     */
    val fraction: Float?
        get() = if (total == null || total <= 0 || completed == null ||
            completed !in 0..total
        ) null else completed.toFloat() / total.toFloat()
}

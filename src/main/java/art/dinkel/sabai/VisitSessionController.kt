/*
 * Marks an active visit detection session as stopped in the vault, in one commit, before local
 * data is changed.
 */
package art.dinkel.sabai

import android.content.Context

object VisitSessionController {
    /**
     * Ends an active visit detection session, whose proposals stay for review, so that
     * PrivateJournalIntegration lets local data be changed.
     */
    fun stopBeforeLocalDataChange(context: Context) {
        val repository = VaultRepository.load(context)
        // Returns without committing unless the status is exactly "active".
        if (repository.snapshot().optJSONObject("visitDetectionSession")?.optString("status") != "active") return
        repository.commit({ it.optJSONObject("visitDetectionSession")?.put("status", "stopped") }, {}, {})
    }
}

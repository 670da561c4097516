/*
 * Holds a catalog index in Compose state and rebuilds it off the main thread when the product list
 * instance or revision changes. request cancels any earlier build, bumps a generation token, and
 * launches a coroutine that builds under a mutex on Dispatchers.Default. Progress and the finished
 * index are published only while the token still matches, so results from stale builds are
 * discarded. onCleared bumps the token, cancels the job and drops the stored list, index and
 * snapshot.
 */
package art.dinkel.sabai

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.referentialEqualityPolicy
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

class CatalogIndexModel : ViewModel() {
    var snapshot by mutableStateOf<CatalogSnapshot?>(null, referentialEqualityPolicy())
        private set
    private var source by mutableStateOf<List<JSONObject>?>(null, referentialEqualityPolicy())
    private var version by mutableStateOf(0L)
    private val buildLock = Mutex()
    internal var buildCount = 0
        private set
    var index by mutableStateOf<CatalogIndex?>(null); private set
    var work by mutableStateOf(QuietWork("index")); private set
    private var generation = 0L
    private var job: Job? = null

    fun publishSnapshot(value: CatalogSnapshot) {
        snapshot = value
    }

    fun matches(products: List<JSONObject>, revision: Long) =
        source === products && version == revision

    fun request(
        products: List<JSONObject>,
        revision: Long = 0L,
        build: (List<JSONObject>, (Int, Int) -> Unit) -> CatalogIndex = { p, progress ->
            CatalogIndex(p, progress)
        }
    ) {
        if (matches(products, revision)) {
            // With the same list instance and revision, nothing happens if an index is ready or a
            // build is still active; otherwise, for example after a cancelled job, it rebuilds.
            if (index != null || job?.isActive == true) return
        }
        job?.cancel()
        val token = ++generation
        source = products; version = revision; index = null; work = QuietWork("index")
        job = viewModelScope.launch {
            val built = withContext(Dispatchers.Default) {
                // The mutex runs builds one at a time, so a cancelled build that is still inside
                // its build lambda reaches a cancellation check before the next build starts.
                buildLock.withLock {
                    currentCoroutineContext().ensureActive()
                    val context = currentCoroutineContext()
                    buildCount++
                    build(products) { done, total ->
                        context.ensureActive()
                        // The callback runs on a background thread, so the state write is posted
                        // back through the view model scope.
                        viewModelScope.launch {
                            if (token == generation && context.isActive) work = QuietWork("index", done, total)
                        }
                    }.also { context.ensureActive() }
                }
            }
            ensureActive()
            if (token == generation && matches(products, revision)) index = built
        }
    }

    override fun onCleared() {
        generation++
        job?.cancel()
        source = null; index = null; snapshot = null
        super.onCleared()
    }
}

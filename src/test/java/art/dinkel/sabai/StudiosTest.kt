/*
 * Runs the studios screen through the Compose test rule under Robolectric. It covers the regional
 * list and its filter, area changes through changeArea, a studio's plan and visits, and a search
 * around a location fix set on Robolectric's LocationManager shadow. The last test calls search
 * and gps directly, with a coroutine scope and states it owns, to check that cancelling the
 * tracked job keeps a late answer out of the list.
 */
package art.dinkel.sabai

import android.Manifest
import android.location.Location
import android.location.LocationManager
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StudiosTest {
    @get:Rule val app = appRule()

    private fun studio(key: String) = StudioSearchCopy.text(key, LANGUAGE)

    /** The regional list, its name filter, a failed and a good area change, a studio's plan, its visit and its reuse. */
    @Test
    fun regionalListFilterAreaPlanAndVisit() {
        app.tap(sabai("studios"))
        app.waitForText("Cha-am Beach Spa") // only the hub's list has it, the bundled one not
        // Filtering by "lotus" hides Baan Sabai Massage and keeps Lotus Touch Spa. The empty text
        // afterwards restores the full list before the area change.
        app.type(ResearchedStudioCopy.text("catalogName", LANGUAGE), "lotus")
        app.waitGone("Baan Sabai Massage")
        app.waitForText("Lotus Touch Spa")
        app.type(ResearchedStudioCopy.text("catalogName", LANGUAGE), "")
        // An area that cannot be found shows the failure and keeps the previous results, labelled
        // with Hua Hin.
        app.changeArea("Nirgendwo")
        app.waitForText(studio("failed"))
        app.waitForText("${sabai("previousResults")} · Hua Hin")
        app.changeArea("Cha-am")
        app.waitForText("${sabai("area")}: Cha-am")
        app.waitForText("Cha-am Seaside Massage")
        // A found area replaces the list, so Lotus Touch Spa disappears.
        app.waitGone("Lotus Touch Spa")
        app.tap("Cha-am Seaside Massage")
        app.tap(DecisionListsCopy.text("return", LANGUAGE))
        // Before answering yes, the test waits up to 10 seconds until the node with the "return"
        // text is shown as selected.
        app.waitUntil(10_000) { app.onAllNodes(hasText(DecisionListsCopy.text("return", LANGUAGE)) and isSelected()).fetchSemanticsNodes().isNotEmpty() }
        // Answering yes opens a visit form for the same studio.
        app.tap(studio("yes"))
        app.waitForText(sabai("visitTitle"))
        app.waitForText("Cha-am Seaside Massage")
        app.tap(sabai("details"))
        app.tap(sabai("note"))
        app.type(sabai("note"), "ruhig")
        app.waitGone(sabai("savedDevice")) // snackbars would cover the save button
        app.tap(sabai("saveVisit"))
        // Reusing the studio opens a new visit there, without last time's note.
        app.tap(studio("reuse"))
        app.tap("Cha-am Seaside Massage · ${studio("repeat")}")
        app.tap(sabai("details"))
        app.tap(sabai("note"))
        assertFalse(app.has("ruhig"))
        app.waitGone(sabai("visitSaved"))
        app.tap(sabai("saveVisit"))
        app.waitGone(sabai("saveVisit"))
        val visits = VaultRepository.load(app.activity).snapshot().getJSONArray("visits").objects()
        // The newest visit comes first: the reused one without a note, then the first one with
        // "ruhig". optString gives "" for a missing note.
        assertEquals(listOf("Cha-am Seaside Massage" to "", "Cha-am Seaside Massage" to "ruhig"), visits.map { it.getString("studioName") to it.optString("note") })
    }

    /**
     * Grants both location permissions, enables the GPS provider and sets a last known fix far
     * from the Hua Hin point the other tests use.
     */
    private fun giveLocationFix() {
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val manager = shadowOf(app.activity.getSystemService(LocationManager::class.java))
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        manager.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            // The fix carries the current time and 10 m accuracy.
            latitude = 18.7883; longitude = 98.9853; accuracy = 10f; time = System.currentTimeMillis()
        })
    }

    /** A location fix loads the studios around it, with their distance. */
    @Test
    fun locationFixLoadsNearbyStudios() {
        app.tap(sabai("studios"))
        giveLocationFix()
        app.tap(sabai("nearby"))
        app.tap(sabai("consent"))
        // After consent the area reads as nearby, and the list shows studios with their distance,
        // one of them 286 m away.
        app.waitForText("${sabai("area")}: ${sabai("nearby")}")
        app.waitForText("Old City Massage")
        app.waitForText("286 ${studio("meters")}", substring = true)
    }

    /** A search or location request is the tracked job, so when the next request or leaving the screen cancels it, its late answer changes nothing. */
    @Test
    fun aCancelledSearchOrLocationRequestLeavesTheListAlone() {
        giveLocationFix()
        // Each start calls search or gps with fresh states for everything except the tracked job,
        // the result list and the request function, which the loop supplies.
        val starts = listOf<(CoroutineScope, MutableState<Job?>, MutableState<List<JSONObject>>, suspend (String) -> String) -> Unit>(
            { scope, job, places, request -> search(scope, mutableStateOf(false), mutableStateOf(false), mutableIntStateOf(0), job, mutableStateOf(false), mutableStateOf("initial"), mutableStateOf("Hua Hin"), mutableStateOf("Hua Hin"), mutableStateOf("studios"), request, mutableStateOf(12.5684 to 99.9577), places, mutableStateOf(true), mutableStateOf("Hua Hin"), 12.5684, 99.9577) },
            { scope, job, places, request -> gps(scope, mutableStateOf(false), mutableIntStateOf(0), job, mutableStateOf(false), app.activity, LANGUAGE, mutableStateOf(false), mutableStateOf("initial"), mutableStateOf("studios"), mutableStateOf("Hua Hin"), mutableStateOf("Hua Hin"), mutableStateOf(12.5684 to 99.9577), request, places, mutableStateOf(true), mutableStateOf("Hua Hin")) },
        )
        starts.forEach { start ->
            val scope = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)
            val job = mutableStateOf<Job?>(null)
            val places = mutableStateOf(emptyList<JSONObject>())
            val answer = CompletableDeferred<String>()
            // The request suspends until answer is completed, which happens only after the cancel.
            start(scope, job, places) { answer.await() }
            job.value?.cancel() // as the next request and the screen's dispose do
            // The late answer holds a studio close to the search point, so it would appear in the
            // list if it got through.
            answer.complete(JSONArray().put(JSONObject().put("name", "Late Spa").put("lat", 12.57).put("lon", 99.96)).toString())
            // Joining every child of the scope lets any continuation finish before the list is
            // checked.
            runBlocking { scope.coroutineContext.job.children.forEach { it.join() } }
            assertEquals(emptyList<JSONObject>(), places.value)
        }
    }
}

/**
 * Opens the area dialog, types the place into the street field and starts the search, using the
 * rule's own tap and type helpers.
 */
private fun AndroidComposeTestRule<*, *>.changeArea(place: String) {
    tap(sabai("changeArea"))
    type(StudioSearchCopy.text("street", LANGUAGE), place)
    tap(StudioSearchCopy.text("search", LANGUAGE))
}

package art.dinkel.sabai

import android.Manifest
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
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
        app.type(ResearchedStudioCopy.text("catalogName", LANGUAGE), "lotus")
        app.waitGone("Baan Sabai Massage")
        app.waitForText("Lotus Touch Spa")
        app.type(ResearchedStudioCopy.text("catalogName", LANGUAGE), "")
        app.changeArea("Nirgendwo")
        app.waitForText(studio("failed"))
        app.waitForText("${sabai("previousResults")} · Hua Hin")
        app.changeArea("Cha-am")
        app.waitForText("${sabai("area")}: Cha-am")
        app.waitForText("Cha-am Seaside Massage")
        app.waitGone("Lotus Touch Spa")
        app.tap("Cha-am Seaside Massage")
        app.tap(DecisionListsCopy.text("return", LANGUAGE))
        app.waitUntil(10_000) { app.onAllNodes(hasText(DecisionListsCopy.text("return", LANGUAGE)) and isSelected()).fetchSemanticsNodes().isNotEmpty() }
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
        assertEquals(listOf("Cha-am Seaside Massage" to "", "Cha-am Seaside Massage" to "ruhig"), visits.map { it.getString("studioName") to it.optString("note") })
    }

    /** A location fix loads the studios around it, with their distance. */
    @Test
    fun locationFixLoadsNearbyStudios() {
        app.tap(sabai("studios"))
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val manager = shadowOf(app.activity.getSystemService(LocationManager::class.java))
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        manager.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 18.7883; longitude = 98.9853; accuracy = 10f; time = System.currentTimeMillis()
        })
        app.tap(sabai("nearby"))
        app.tap(sabai("consent"))
        app.waitForText("${sabai("area")}: ${sabai("nearby")}")
        app.waitForText("Old City Massage")
        app.waitForText("286 ${studio("meters")}", substring = true)
    }
}

private fun AndroidComposeTestRule<*, *>.changeArea(place: String) {
    tap(sabai("changeArea"))
    type(StudioSearchCopy.text("street", LANGUAGE), place)
    tap(StudioSearchCopy.text("search", LANGUAGE))
}

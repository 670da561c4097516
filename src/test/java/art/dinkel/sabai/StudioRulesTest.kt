/*
 * Tests the studio data rules without any screen. It covers how ResearchedStudios reads the hub's
 * public list and the bundled catalog, how PrivateStudioPlans keeps plans in one array of a root
 * object, and how Rules builds visit snapshots and distances. It also checks how osmResults orders
 * search answers. row() builds a good researched record that each case alters in one field, and
 * evidence() names the fields that have a source URL.
 */
package art.dinkel.sabai

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** org.json is android-all's, hence Robolectric. */
@RunWith(RobolectricTestRunner::class)
class StudioRulesTest {
    /**
     * One https URL serves every source and evidence entry, so only the changed field decides a
     * row's fate.
     */
    private val url = "https://studios.example.org/a"
    private fun evidence(vararg fields: String) = JSONArray(fields.map { JSONObject().put("field", it).put("url", url) })
    /**
     * The id is researched-a unless given. change runs last through apply, so it can override or
     * remove any default. The evidence covers name, address, coordinates and services, but not
     * phone, region or sourceLabel.
     */
    private fun row(id: String = "researched-a", change: JSONObject.() -> Unit = {}) = JSONObject().put("id", id)
        .put("name", "Spa").put("region", "Hua Hin").put("regionalCatalog", true).put("sourceUrl", url).put("sourceLabel", "Web")
        .put("verifiedAt", "2025-10-14T08:00:00Z").put("address", "Road 1").put("phone", "+66 1").put("lat", 12.5).put("lon", 99.9)
        .put("sourceEvidence", evidence("name", "address", "lat", "lon", "services"))
        .put("services", JSONArray().put(JSONObject().put("name", "Thai").put("sourceUrl", url).put("price", 300).put("durationMinutes", 60)))
        .apply(change)

    @Test
    fun parsePublicDropsBadRowsAndKeepsOnlyEvidencedFields() {
        // Apart from the first row and osm-node-2, each row breaks one rule. The faults are a
        // string "true" for regionalCatalog or stale, an http source URL, an osm id with a way
        // URL, latitude 95, an unreadable verifiedAt, a numeric name, an id in capitals, and a
        // second researched-a.
        val rows = ResearchedStudios.parsePublic(JSONArray(listOf(
            row(),
            row("researched-b") { put("regionalCatalog", "true") },
            row("researched-c") { put("stale", "true") },
            row("researched-d") { put("sourceUrl", "http://studios.example.org/d") },
            row("osm-node-1") { put("sourceUrl", "https://www.openstreetmap.org/way/1") },
            row("researched-e") { put("lat", 95.0) },
            row("researched-f") { put("verifiedAt", "yesterday") },
            row("researched-g") { put("name", 7) },
            row("Researched-H"),
            row { put("name", "Duplicate") },
            row("osm-node-2") { put("sourceUrl", "https://www.openstreetmap.org/node/2").put("stale", true).put("sourceEvidence", evidence("name")) },
        )).toString())
        assertEquals(listOf("researched-a", "osm-node-2"), rows.map { it.getString("id") })
        val first = rows[0]
        // The first researched-a is the one kept, since its name is Spa, not Duplicate.
        assertEquals("Spa" to "Road 1", first.getString("name") to first.getString("address"))
        assertFalse(first.has("phone")) // not evidenced
        assertEquals(12.5 to 99.9, first.getDouble("lat") to first.getDouble("lon"))
        val service = first.getJSONArray("services").getJSONObject(0)
        // durationMinutes comes back as a number, 60.0 when read as a double.
        assertEquals(60.0, service.getDouble("durationMinutes"), 0.0)
        assertFalse(service.has("price")) // only a text price counts
        val osm = rows[1] // evidence for the name only: no address, coordinates or services
        // stale true as a boolean is allowed. services is an empty array rather than missing,
        // since getJSONArray would throw.
        assertTrue(osm.getBoolean("stale") && !osm.has("address") && !osm.has("lat") && osm.getJSONArray("services").length() == 0)
        assertTrue(ResearchedStudios.parsePublic("[]").isEmpty())
        // A list of only bad rows, an object instead of a list and a list over the byte limit are refused whole.
        assertThrows(IllegalArgumentException::class.java) { ResearchedStudios.parsePublic(JSONArray().put(row { remove("region") }).toString()) }
        // "{}" is not an array, so org.json's own JSONException comes through.
        assertThrows(JSONException::class.java) { ResearchedStudios.parsePublic("{}") }
        // The quotes and brackets make the text MAX_BYTES + 4 bytes long, just over the limit.
        assertThrows(IllegalArgumentException::class.java) { ResearchedStudios.parsePublic("[\"" + "x".repeat(ResearchedStudios.MAX_BYTES) + "\"]") }
    }

    @Test
    fun bundledCatalogParsesAndOneBadRowRejectsTheFile() {
        // The bundled asset is read through the Robolectric application's assets.
        val text = RuntimeEnvironment.getApplication().assets.open("studios-researched.json").use { String(it.readBytes()) }
        val asset = ResearchedStudios.parse(text)
        assertEquals(5, asset.size)
        // Every bundled row must be regional and carry a Google Maps link.
        assertTrue(asset.all { it.getBoolean("regionalCatalog") && it.getString("googleMapsUrl").startsWith("https://www.google.com/maps/") })
        // edited parses the asset text afresh on each call, so every case starts from the
        // unchanged file. first changes only its first studio.
        fun edited(change: JSONObject.() -> Unit) = JSONObject(text).apply(change).toString()
        fun first(change: JSONObject.() -> Unit) = edited { getJSONArray("studios").getJSONObject(0).apply(change) }
        // Bad evidenced coordinates are left out here, the row stays.
        val noCoordinates = ResearchedStudios.parse(first { put("lat", 200.0); getJSONArray("sourceEvidence").put(JSONObject().put("field", "lat").put("url", url)).put(JSONObject().put("field", "lon").put("url", url)) })
        assertEquals(5, noCoordinates.size)
        assertFalse(noCoordinates[0].has("lat"))
        // From here each change makes the whole file fail: an unknown schemaVersion, an osm- id
        // that parsePublic would keep, name-only evidence that parsePublic would strip instead, a
        // source URL with user info, and a duplicated row.
        assertThrows(IllegalArgumentException::class.java) { ResearchedStudios.parse(edited { put("schemaVersion", 2) }) }
        assertThrows(IllegalArgumentException::class.java) { ResearchedStudios.parse(first { put("id", "osm-node-1") }) }
        assertThrows(IllegalArgumentException::class.java) { ResearchedStudios.parse(first { put("sourceEvidence", evidence("name")) }) }
        // A URL with user info fails with IllegalStateException, not IllegalArgumentException, and
        // the test depends on that type.
        assertThrows(IllegalStateException::class.java) { ResearchedStudios.parse(first { put("sourceUrl", "https://user@studios.example.org/") }) }
        assertThrows(IllegalArgumentException::class.java) { ResearchedStudios.parse(edited { getJSONArray("studios").put(getJSONArray("studios").getJSONObject(1)) }) }
    }

    @Test
    fun studioPlansSetReplaceRemoveAndSnapshot() {
        // The padded name and latitude 91 test trimming and the coordinate check.
        val studio = JSONObject().put("id", "osm-node-1").put("name", " Sabai ").put("address", "Road").put("lat", 91.0).put("lon", 10.0)
        val snapshot = PrivateStudioPlans.studioSnapshot(studio)
        assertEquals("Sabai", snapshot.getString("studioName"))
        // lon 10 is valid, yet it goes together with the invalid lat.
        assertFalse(snapshot.has("lat") || snapshot.has("lon")) // both coordinates or neither
        assertThrows(IllegalArgumentException::class.java) { PrivateStudioPlans.studioSnapshot(JSONObject().put("name", "No id")) }
        // A plans array holding a bare string is read as no plans.
        val root = JSONObject().put(PrivateStudioPlans.KEY, JSONArray().put("junk"))
        assertTrue(PrivateStudioPlans.plans(root).isEmpty())
        assertThrows(IllegalArgumentException::class.java) { PrivateStudioPlans.setStudioPlan(root, studio, "maybe") }
        // other is already shaped like a snapshot, with studioId and studioName. It is set without
        // an intention, which comes back as "try".
        val other = JSONObject().put("studioId", "b").put("studioName", "B")
        // The studio is set to "avoid" and other is added. The studio is then set again to
        // "return", which replaces its earlier plan instead of adding one.
        val plans = PrivateStudioPlans.setStudioPlan(PrivateStudioPlans.setStudioPlan(PrivateStudioPlans.setStudioPlan(root, studio, "avoid"), other), studio, "return")
        assertEquals(listOf("osm-node-1" to "return", "b" to "try"), PrivateStudioPlans.plans(plans).map { it.getString("studioId") to it.getString("intention") })
        assertEquals(1, root.getJSONArray(PrivateStudioPlans.KEY).length()) // the given root is left alone
        assertEquals(listOf("osm-node-1"), PrivateStudioPlans.plans(PrivateStudioPlans.removeStudioPlan(plans, "b")).map { it.getString("studioId") })
        // The lambda supplies the id, so "u1" becomes manual-u1.
        val manual = PrivateStudioPlans.manualStudio("Mine") { "u1" }
        val visit = PrivateStudioPlans.visitSnapshot(PrivateStudioPlans.setStudioPlan(JSONObject(), manual, "try").getJSONArray(PrivateStudioPlans.KEY).getJSONObject(0))
        // A manual studio's visit names its source "Eigene Eingabe".
        assertEquals(listOf("manual-u1", "Mine", "Eigene Eingabe"), listOf("studioId", "studioName", "studioSource").map(visit::getString))
    }

    @Test
    fun visitSnapshotAndDistances() {
        val visit = Rules.studioSnapshot(JSONObject().put("id", "osm-node-1").put("name", "Spa").put("source", "OSM").put("address", "Road").put("lat", 12.5684).put("lon", 99.9577))
        assertEquals(listOf("osm-node-1", "Spa", "Road", "OSM"), listOf("studioId", "studioName", "studioAddress", "studioSource").map(visit::getString))
        // Besides the flat studio fields, the snapshot is also kept nested under studioSnapshot.
        assertEquals("osm-node-1", visit.getJSONObject("studioSnapshot").getString("studioId"))
        // A repeated visit keeps its place: studioLat/studioLon stand in for lat/lon.
        val again = Rules.studioSnapshot(Rules.repeatVisit(visit))
        assertEquals(12.5684 to 99.9577, again.getDouble("studioLat") to again.getDouble("studioLon"))
        val chaAm = JSONObject().put("lat", 12.8).put("lon", 99.9667)
        // The points differ by 0.2316° of latitude, about 25,753 m, and by 0.009° of longitude,
        // about 976 m at this latitude. Together these give about 25,771 m, checked to within 1 m.
        assertEquals(25_771.0, Rules.distanceMeters(12.5684, 99.9577, chaAm), 1.0)
        // A place without lat and lon gives NaN rather than a distance.
        assertTrue(Rules.distanceMeters(12.5684, 99.9577, JSONObject()).isNaN())
        // put also gives chaAm the id near. The list holds a regional entry without coordinates,
        // Cha-am, and the search point itself.
        val found = ResearchedStudios.osmResults(JSONArray().put(JSONObject().put("id", "far").put("regionalCatalog", true))
            .put(chaAm.put("id", "near")).put(JSONObject().put("id", "here").put("lat", 12.5684).put("lon", 99.9577)).toString(), 12.5684, 99.9577)
        // Results are ordered by distance from the search point, with 0 m first and the entry
        // without coordinates last.
        assertEquals(listOf("here", "near", "far"), found.map { it.getString("id") })
        // That last entry has a JSON null distance and loses its regionalCatalog flag.
        assertTrue(found[2].isNull("distanceMeters") && !found[2].has("regionalCatalog"))
        // Latitude 91 is refused even for an empty answer.
        assertThrows(IllegalArgumentException::class.java) { ResearchedStudios.osmResults("[]", 91.0, 0.0) }
    }
}

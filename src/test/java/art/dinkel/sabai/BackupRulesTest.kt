/*
 * Checks the rules under the private journal and the portable backup. The backup must encrypt,
 * refuse tampering and drop keys it does not carry. Merging keeps local entries and refuses bad
 * payloads. Record validation enforces every field bound, and saving a visit respects detection
 * sessions. The massage sequence codec and the editor validity and repeat rules are checked as
 * well.
 */
package art.dinkel.sabai

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules under the journal and the backup: org.json needs the Robolectric runner. */
@RunWith(RobolectricTestRunner::class)
class BackupRulesTest {
    private fun json(text: String) = JSONObject(text)
    /**
     * Plans are keyed by studioId and all other arrays by id, so the helper reads whichever key
     * the field uses.
     */
    private fun ids(root: JSONObject, field: String) = root.getJSONArray(field).let { a -> (0 until a.length()).map { a.getJSONObject(it).optString(if (field == "studioPlans") "studioId" else "id") } }
    /**
     * Every call below passes pass.copyOf(), so each call starts from the original characters
     * whatever the callee does with its array.
     */
    private val pass = "long enough passphrase".toCharArray()
    /**
     * The fixture includes a "published" array, which the backup leaves out and a merge keeps.
     */
    private val root = json("""{"saved":[{"id":"p1","name":"Milk","status":"try","rating":4,"experienced":null}],
        "visits":[{"id":"v1","studioName":"Lotus","duration":60,"price":null,"date":"2024-03-05","adultOffer":"no","massageSequence":[{"region":"head","view":"front"}]}],
        "studioPlans":[{"studioId":"s1","studioName":"Lotus","intention":"return"}],"published":[{"id":"r1"}]}""")

    @Test
    fun backupRoundTripsAndRejectsWrongPassphraseAndTamperedFiles() {
        val text = PortableBackup.encrypt(root, pass.copyOf())
        // The ciphertext must not contain a studio name in plain text.
        assertFalse(text.contains("Lotus"))
        val back = PortableBackup.decrypt(text, pass.copyOf())
        // Only saved, visits and studioPlans come back, so "published" is not part of the backup.
        assertEquals(setOf("saved", "visits", "studioPlans"), back.keys().asSequence().toSet())
        assertEquals(root.getJSONArray("visits").toString(), back.getJSONArray("visits").toString())
        val file = json(text)
        // Changes only the first character of the salt, flipping between A and B so the value
        // really changes.
        val salt = file.getString("salt").let { (if (it[0] == 'A') "B" else "A") + it.drop(1) }
        // Each pair must fail: a wrong or empty passphrase, a changed version, iteration count or
        // salt, an extra key, a shortened ciphertext and a file cut in half.
        listOf(
            "wrong" to text,
            "" to text,
            String(pass) to JSONObject(text).put("version", 2).toString(),
            String(pass) to JSONObject(text).put("iterations", 1000).toString(),
            String(pass) to JSONObject(text).put("salt", salt).toString(),
            String(pass) to JSONObject(text).put("extra", 1).toString(),
            String(pass) to JSONObject(text).put("ciphertext", file.getString("ciphertext").drop(4)).toString(),
            String(pass) to text.take(text.length / 2),
        ).forEach { (secret, document) ->
            val error = assertThrows(IllegalArgumentException::class.java) { PortableBackup.decrypt(document, secret.toCharArray()) }
            // Every failure carries the same message prefix, so the cases cannot be told apart by
            // the message.
            assertTrue(error.message!!.startsWith("Backup could not be opened"))
        }
        // A record the backup cannot hold stops the export.
        assertThrows(IllegalArgumentException::class.java) {
            // A duration of 300 is beyond the 240 limit, so encrypt refuses the export.
            PortableBackup.encrypt(JSONObject(root.toString()).put("visits", JSONArray().put(json("""{"id":"v2","duration":300}"""))), pass.copyOf())
        }
    }

    @Test
    fun mergeKeepsExistingEntriesOnConflictAndRejectsBadPayloads() {
        // v1 already exists locally while v2 is new, which gives Counts(1, 1) for visits.
        val imported = json("""{"saved":[],"visits":[{"id":"v1","studioName":"Theirs","duration":90},{"id":"v2","studioName":"New","duration":30}]}""")
        assertEquals(
            mapOf("saved" to PortableBackup.Counts(0, 0), "visits" to PortableBackup.Counts(1, 1), "studioPlans" to PortableBackup.Counts(0, 0)),
            PortableBackup.preview(root, imported),
        )
        // The merge works on a copy of root. On conflict the local v1 keeps "Lotus", v2 is added
        // after it, and plans and "published" are left unchanged.
        val merged = JSONObject(root.toString()).also { PrivateJournalIntegration.merge(it, imported) }
        assertEquals(listOf("v1", "v2"), ids(merged, "visits"))
        assertEquals("Lotus", merged.getJSONArray("visits").getJSONObject(0).getString("studioName"))
        assertEquals(listOf("s1"), ids(merged, "studioPlans"))
        assertTrue(merged.has("published"))
        // Bad payloads: the visits key is missing, ids are duplicated, an id is missing, a plan
        // intention is unknown, or an entry is not an object.
        listOf(
            """{"saved":[]}""",
            """{"saved":[],"visits":[{"id":"a"},{"id":"a"}]}""",
            """{"saved":[],"visits":[{"studioName":"no id"}]}""",
            """{"saved":[],"visits":[],"studioPlans":[{"studioId":"s","intention":"maybe"}]}""",
            """{"saved":[],"visits":["text"]}""",
        ).forEach { bad -> assertThrows(bad, IllegalArgumentException::class.java) { PortableBackup.merge(root, json(bad)) } }
        // A local root whose visits is an object instead of an array is refused as well.
        assertThrows(IllegalArgumentException::class.java) { PortableBackup.merge(json("""{"visits":{}}"""), imported) }
    }

    @Test
    fun recordValidationBoundsEveryField() {
        // A visit at every upper bound passes: duration 240, price 50000, rating 5, and the leap
        // day of 2024.
        val visit = """{"studioName":"Lotus","duration":240,"price":50000,"rating":5,"date":"2024-02-29","note":"ok\n","adultOffer":"no","decision":"",
            "clothing":"clothed","regularQuality":null,"studioLat":13.5,"studioSnapshot":{"studioId":"s","lat":13.5},"detectionEvidence":{"estimatedMinutes":60,"candidates":[{"studioName":"A"}]}}"""
        BackupRecordValidation.validate(json(visit), "visits")
        // A 4096-character name passes for saved, while a 161-character name fails as a visit
        // below.
        BackupRecordValidation.validate(json("""{"name":"${"n".repeat(4096)}","status":"try","experienced":null}"""), "saved")
        // Each case breaks one field. The check expects any Exception because not every case
        // throws the same type.
        listOf(
            """{"duration":241}""", """{"duration":60.5}""", """{"duration":"60"}""", """{"rating":6}""", """{"price":-1}""",
            """{"date":"2023-02-29"}""", """{"date":"2024-3-5"}""", """{"note":"${"x".repeat(1001)}"}""", """{"studioName":"a\u0001"}""",
            """{"name":"${"n".repeat(161)}"}""", """{"adultOffer":"maybe"}""", """{"clothing":"none"}""", """{"regularQuality":3.5}""",
            """{"adultOptIn":"yes"}""", """{"studioLat":91}""", """{"massageSequence":[{"region":"elbow","view":"front"}]}""",
            """{"studioSnapshot":{"lon":181}}""", """{"detectionEvidence":{"candidates":[{"studioName":5}]}}""", """{"name_i18n":{"de":7}}""",
        ).forEach { bad -> assertThrows(bad, Exception::class.java) { BackupRecordValidation.validate(json(bad), "visits") } }
        assertThrows(IllegalArgumentException::class.java) { BackupRecordValidation.validate(json("""{"status":"maybe"}"""), "saved") }
    }

    @Test
    fun saveVisitAppliesOnlyTheEditedFieldsAndConsumesADetectionProposal() {
        // With a baseline, only fields that differ from it are applied. The note goes from "a" to
        // "b". The rating is 3 in both, so the stored 5 stays. Price is missing from the edit, so
        // it is removed. 60.0 equals 60, so the stored integer is kept.
        val data = json("""{"visits":[{"id":"v1","note":"a","rating":5,"price":300,"duration":60},{"id":"v0"}]}""")
        val baseline = json("""{"id":"v1","note":"a","rating":3,"price":300,"duration":60}""")
        PrivateJournalIntegration.saveVisit(data, json("""{"id":"v1","note":"b","rating":3,"duration":60.0}"""), baseline)
        assertEquals("""{"id":"v1","note":"b","rating":5,"duration":60}""", data.getJSONArray("visits").getJSONObject(0).toString())
        // A new id with no baseline is inserted at the front.
        PrivateJournalIntegration.saveVisit(data, json("""{"id":"v2"}"""))
        assertEquals(listOf("v2", "v1", "v0"), ids(data, "visits"))

        val session = json("""{"visitDetectionSession":{"id":"d1","status":"active","proposals":[{"id":"p1"}]},"visits":[{"id":"v1"}]}""")
        val detected = """{"id":"v3","duration":75,"detectionSessionId":"d1","detectionProposalId":"p1","detectionEvidence":{"estimatedMinutes":60}}"""
        // During an active session, a visit that names the session but no proposal is refused.
        assertThrows(IllegalArgumentException::class.java) { PrivateJournalIntegration.saveVisit(session, json("""{"id":"v3","detectionSessionId":"d1"}""")) }
        // During an active session, saving a proposal, clearing, and removing a visit or plan all
        // throw and leave the visits untouched.
        listOf<(JSONObject) -> Unit>(
            { PrivateJournalIntegration.saveVisit(it, json(detected)) }, PrivateJournalIntegration::clear,
            { PrivateJournalIntegration.removeVisit(it, "v1") }, { PrivateJournalIntegration.removePlan(it, "s1") },
        ).forEach { change -> assertThrows(IllegalStateException::class.java) { change(session) } }
        assertEquals(listOf("v1"), ids(session, "visits"))
        session.getJSONObject("visitDetectionSession").put("status", "stopped")
        PrivateJournalIntegration.saveVisit(session, json(detected))
        val saved = session.getJSONArray("visits").getJSONObject(0)
        // Once the session is stopped, the saved visit is confirmed and loses detectionSessionId.
        // Its evidence records the user's 75 minutes as edited against the estimated 60.
        assertEquals(listOf(true, false, 75, true), listOf(saved["confirmed"], saved.has("detectionSessionId"),
            saved.getJSONObject("detectionEvidence")["userDurationMinutes"], saved.getJSONObject("detectionEvidence")["durationEdited"]))
        // The same proposal cannot be saved twice.
        assertThrows(IllegalStateException::class.java) { PrivateJournalIntegration.saveVisit(session, json(detected)) }
        PrivateJournalIntegration.clear(session)
        // Clearing empties all three arrays and drops the session.
        assertEquals(listOf(0, 0, 0, false), listOf("saved", "visits", "studioPlans").map { session.getJSONArray(it).length() } + session.has("visitDetectionSession"))
    }

    @Test
    fun massageSequenceEditsAndCodec() {
        val a = MassageStep("head", "front"); val b = MassageStep("chest", "front"); val c = MassageStep("left_arm", "front")
        // Moving index 0 to 2 puts a last, and a target of 5 that is out of range leaves the list
        // as it was.
        assertEquals(listOf(b, c, a), MassageSequence.move(listOf(a, b, c), 0, 2))
        assertEquals(listOf(a, b), MassageSequence.move(listOf(a, b), 0, 5))
        assertEquals(MassageStep("turn_over", "front"), MassageSequence.turn(listOf(a), "back").last())
        assertEquals(listOf(a, c), MassageSequence.delete(listOf(a, b, c), 1))
        val full = List(MassageSequence.MAX_STEPS) { a }
        // Adding to a full list returns it unchanged, while encode and decode throw beyond the
        // limit.
        assertEquals(full, MassageSequence.add(full, b))
        assertThrows(IllegalArgumentException::class.java) { MassageSequence.encode(full + b) }
        assertThrows(IllegalArgumentException::class.java) { MassageSequence.decode(JSONArray(List(61) { JSONObject().put("region", "head").put("view", "front") })) }
        assertThrows(IllegalArgumentException::class.java) { MassageStep("elbow", "front") }
        assertThrows(IllegalArgumentException::class.java) { MassageStep("head", "side") }
        // decode also accepts regionId in place of region.
        assertEquals(listOf(a, MassageStep("neck", "back")), MassageSequence.decode(JSONArray("""[{"region":"head","view":"front"},{"regionId":"neck","view":"back"}]""")))
        val visit = json("""{"id":"v1"}""")
        // withSteps followed by read gives the same steps back, and a visit without a sequence
        // reads as empty.
        assertEquals(listOf(b), MassageSequence.read(MassageSequence.withSteps(visit, listOf(b))))
        assertEquals(emptyList<MassageStep>(), MassageSequence.read(visit))
    }

    @Test
    fun editorValidityAndRepeat() {
        fun valid(name: String = "Lotus", duration: String = "60", price: String = "", date: String = "2024-03-05") =
            Rules.validEditorVisit(JSONObject(), name, duration, price, date)
        // A padded duration " 15 " passes, and so do a decimal price and both upper bounds.
        assertTrue(valid() && valid(duration = " 15 ", price = "300.5") && valid(duration = "240", price = "50000"))
        // Each case breaks one input: a blank name, a duration of 14 or 241, a non-numeric or
        // empty duration, a bad price, February 30, or a 161-character name.
        listOf(valid(name = " "), valid(duration = "14"), valid(duration = "241"), valid(duration = "sixty"), valid(duration = ""),
            valid(price = "free"), valid(price = "50001"), valid(price = "-1"), valid(date = "2024-02-30"), valid(name = "x".repeat(161)))
            .forEachIndexed { index, result -> assertFalse("case $index", result) }

        val visit = json("""{"id":"v1","studioId":"s1","studioName":"Lotus","studioSnapshot":{"studioId":"s1"},"type":"Öl","duration":90,"price":300,
            "date":"2024-03-05","note":"n","rating":4,"adultOffer":"no","massageSequence":[]}""")
        // repeatVisit keeps only the studio identity, type, duration and price, and drops the id,
        // date, note, rating, offer and sequence.
        assertEquals("""{"studioId":"s1","studioName":"Lotus","studioSnapshot":{"studioId":"s1"},"type":"Öl","duration":90,"price":300}""", Rules.repeatVisit(visit).toString())
    }
}

/*
 * Checks the product rules on plain JSON records, without any screen: how PrivateProducts.save and
 * ProductEditPatch.save turn a stored list and a draft into a new list, how ProductLanguage.field
 * picks the text shown for a field, and how Rules checks names and builds a public review. Records
 * come from JSON literals through json(), and values() reads several keys at once, so one
 * assertEquals compares a whole row.
 */
package art.dinkel.sabai

import art.dinkel.sabai.ProductLanguage.Field
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules under jobs 4, 7 and 8 (org.json needs the Robolectric runner). */
@RunWith(RobolectricTestRunner::class)
class ProductRulesTest {
    private fun json(text: String) = JSONObject(text)
    /**
     * opt gives null for a missing key but JSONObject.NULL for a key stored as JSON null, so the
     * expected lists can tell the two apart, as the fresh entry's experienced value does below.
     */
    private fun values(record: JSONObject, vararg keys: String) = keys.map { record.opt(it) }

    @Test
    fun privateSaveReplacesTheEntryKeepsOrMovesItsBarcodeAndRejectsBadValues() {
        // a carries a barcode and the status "repeat", while b has only a barcode, so the tests
        // can watch a barcode move between them.
        val a = json("""{"id":"a","barcode":"111","status":"repeat"}""")
        val b = json("""{"id":"b","barcode":"222"}""")
        // Saved again without a barcode: first in the list, barcode kept, experience proven by "repeat".
        val again = PrivateProducts.save(listOf(b, a), json("""{"id":"a","name":"A"}"""), 3, "avoid").objects()
        // The input order is b, a, and the saved entry a is expected at the front, giving a, b.
        assertEquals(listOf("a", "b"), again.map { it.getString("id") })
        // The name comes from the draft and rating 3 and status "avoid" from the arguments, while
        // barcode 111 survives from the stored a although the draft has none.
        assertEquals(listOf("A", 3, "avoid", "111", true), values(again[0], "name", "rating", "status", "barcode", "experienced"))
        // A new id with no stored entry gets no proven experience: isNull is true whether
        // experienced is missing or JSON null.
        assertTrue(PrivateProducts.save(listOf(b), json("""{"id":"c"}"""), 0, "try").objects()[0].isNull("experienced"))
        // Assigning 222 to a takes it from b.
        val moved = PrivateProducts.save(listOf(a, b), json("""{"id":"a","barcode":"222"}"""), 5, "try", assignBarcode = true).objects()
        // The first entry is a, now holding 222, and b has lost its barcode.
        assertEquals(listOf("222", false), listOf(moved[0].getString("barcode"), moved[1].has("barcode")))
        // The b passed in still holds 222, so save is expected to change copies and never the
        // given objects.
        assertEquals("222", b.getString("barcode"))
        // Ratings run from 0 to 5: 0 passes above, while 6 and -1 fail. A status outside the known
        // words, such as "tried", fails too.
        listOf(6 to "try", -1 to "try", 3 to "tried").forEach { (rating, status) ->
            assertThrows(IllegalArgumentException::class.java) { PrivateProducts.save(emptyList(), a, rating, status) }
        }
    }

    @Test
    fun editPatchChangesOnlyTheListedFieldsOfAStoredProduct() {
        val stored = json("""{"id":"a","name":"A","note":"n","rating":2,"status":"avoid","experienced":false}""")
        // Only "rating" is listed, so rating 5 is taken while the draft's status "repeat" and
        // experience true are ignored.
        val rated = ProductEditPatch.save(listOf(stored), json("""{"id":"a"}"""), 5, "repeat", true, setOf("rating")).objects().single()
        // The name, the note, status "avoid" and experienced false all stay as stored.
        assertEquals(listOf("A", "n", 5, "avoid", false), values(rated, "name", "note", "rating", "status", "experienced"))
        // b is not stored, so a new entry is built from every given value even though no field is
        // listed.
        val fresh = ProductEditPatch.save(listOf(stored), json("""{"id":"b"}"""), 1, "repeat", null, emptySet()).objects()[0]
        // A null experience is stored as an explicit JSON null, not left out.
        assertEquals(listOf("b", 1, "repeat", JSONObject.NULL), values(fresh, "id", "rating", "status", "experienced"))
        // With "status" listed and the last argument true, status "try" and the draft's barcode
        // 333 are taken, while rating 0 is ignored and 2 stays.
        val assigned = ProductEditPatch.save(listOf(stored), json("""{"id":"a","barcode":"333"}"""), 0, "try", null, setOf("status"), true)
            .objects().single()
        assertEquals(listOf("333", "try", 2, false), values(assigned, "barcode", "status", "rating", "experienced"))
        // Listing "name" among the fields to change is expected to be refused, even with the
        // stored record itself as the draft.
        assertThrows(IllegalArgumentException::class.java) {
            ProductEditPatch.save(listOf(stored), stored, 1, "try", null, setOf("name"))
        }
    }

    @Test
    fun aFieldPrefersItsTranslationThenTheSourceMarkedPendingThenUnknown() {
        // The translations hold a real German name, a blank German usage, the string "null" as the
        // Russian name and a number as the English name, each a separate case for the fallback.
        val milk = json("""{"id":"allonline-1","name":"Milk","originalName":"นม","usage":"Shake",
            "translations":{"de":{"name":"Milch","usage":" "},"ru":{"name":"null"},"en":{"name":5}}}""")
        // The second Field value is true where the source text is shown because no usable
        // translation exists.
        assertEquals(Field("Milch", false), ProductLanguage.field(milk, "name", "de"))
        // An unknown language code such as "xx" is expected to fall back to the German
        // translation, unmarked.
        assertEquals(Field("Milch", false), ProductLanguage.field(milk, "name", "xx"))
        // The string "null" counts as no translation, so the source name is shown and marked.
        assertEquals(Field("Milk", true), ProductLanguage.field(milk, "name", "ru"))
        // A number is not taken as a translated name either.
        assertEquals(Field("Milk", true), ProductLanguage.field(milk, "name", "en"))
        // A blank translated usage is skipped as well, giving the source "Shake".
        assertEquals(Field("Shake", true), ProductLanguage.field(milk, "usage", "de"))
        // For this allonline- id, Thai is expected to show originalName, unmarked.
        assertEquals(Field("นม", false), ProductLanguage.field(milk, "name", "th"))
        // put changes milk itself. With a manual- id, the same Thai request no longer uses
        // originalName and falls back to the marked source name.
        assertEquals(Field("Milk", true), ProductLanguage.field(milk.put("id", "manual-1"), "name", "th"))
        // A field found nowhere gives the "unknown" text of the requested language, unmarked.
        assertEquals(Field(ProductLanguage.text("unknown", "en"), false), ProductLanguage.field(milk, "allergens", "en"))
    }

    @Test
    fun namesAndPublicReviewsAreChecked() {
        // 160 characters is the longest valid name. 161 fails below, as do empty, blank and
        // multi-line names.
        assertTrue(Rules.validName("x".repeat(160)))
        listOf("", "   ", "x".repeat(161), "Tee\nMilch").forEach { assertFalse(it, Rules.validName(it)) }
        // The padded name is expected back trimmed.
        val review = Rules.publicReviewResult("product", "p-1", " Tee ", 5).getOrThrow()
        // length() is appended so the row also proves that the review holds exactly these three
        // keys.
        assertEquals(listOf("p-1", "Tee", 5, 3), values(review, "productId", "name", "rating") + review.length())
        // The kind picks the key: "product" gives productId and "studio" gives studioId.
        assertEquals("s-1", Rules.publicReviewResult("studio", "s-1", "Spa", 1).getOrThrow().getString("studioId"))
        // Each row breaks one rule: an unknown kind, a blank id, a 257-character id, a control
        // character in the id, an empty name, and the ratings 0 and 6.
        listOf(
            arrayOf("visit", "p-1", "Tee", 3), arrayOf("product", " ", "Tee", 3), arrayOf("product", "p".repeat(257), "Tee", 3),
            arrayOf("product", "p\u0000", "Tee", 3), arrayOf("product", "p-1", "", 3), arrayOf("product", "p-1", "Tee", 0),
            arrayOf("product", "p-1", "Tee", 6),
        ).forEach { (kind, id, name, rating) ->
            assertTrue("$kind $id $name $rating", Rules.publicReviewResult(kind as String, id as String, name as String, rating as Int).isFailure)
        }
    }
}

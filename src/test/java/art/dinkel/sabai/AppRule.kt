/*
 * Test helpers that drive MainActivity through the Compose test rule under Robolectric. Each
 * helper polls until its target text or field exists, idling the main looper on every poll, then
 * acts and waits for idle. A stub server is started unless the sabai.api property names an API.
 * All copy is looked up in German.
 */
package art.dinkel.sabai

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import art.dinkel.sabai.stubs.StubServer
import java.io.File
import org.robolectric.shadows.ShadowLooper

/** The stub server of stubs/ (started once per JVM) and MainActivity under Robolectric. */
fun appRule(): AndroidComposeTestRule<*, MainActivity> {
    // The stub server starts only when sabai.api is unset or empty.
    if (System.getProperty("sabai.api").isNullOrEmpty()) StubServer.start()
    return createAndroidComposeRule<MainActivity>()
}

/**
 * Tests match German copy, so sabai("x") returns the German text that the screens show.
 */
const val LANGUAGE = "de"
fun sabai(key: String) = SabaiCopy.text(key, LANGUAGE)

/** Lets background work (IO dispatcher, stub server) finish until [text] shows. */
fun AndroidComposeTestRule<*, *>.waitForText(text: String, substring: Boolean = false, timeout: Long = 10_000) {
    waitUntil(timeout) {
        // Each poll runs the tasks posted to the main looper, so results handed over from
        // background work reach the UI.
        ShadowLooper.idleMainLooper()
        onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }
}

fun AndroidComposeTestRule<*, *>.click(text: String, substring: Boolean = false) {
    waitForText(text, substring)
    // Takes the first match. A failed scroll, for example outside any scrollable container, is
    // ignored and the click goes ahead.
    onAllNodesWithText(text, substring)[0].apply { runCatching { performScrollTo() } }.performClick()
    waitForIdle()
}

fun SemanticsNodeInteractionsProvider.has(text: String, substring: Boolean = false) =
    onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

/** Draws the activity's window into target/[name] and returns the file. */
fun AndroidComposeTestRule<*, MainActivity>.screenshot(name: String): File {
    waitForIdle()
    val decor = activity.window.decorView
    // The bitmap takes the decor view's size, and createBitmap throws if the window has zero width
    // or height.
    val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
    decor.draw(Canvas(bitmap))
    val out = File("target", name)
    out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    println("screenshot ${out.absolutePath}")
    return out
}

/** Scrolls [text] to the top of its scrolling column (clear of the snackbar, across nested rows), then clicks it. */
fun AndroidComposeTestRule<*, *>.tap(text: String, last: Boolean = false) {
    waitForText(text)
    val node = onAllNodesWithText(text).let { if (last) it.onLast() else it[0] }
    // Measured before scrolling, so it is the distance the column must move.
    val top = node.fetchSemanticsNode().positionInRoot.y // unclipped, unlike boundsInRoot
    // Matches the vertically scrollable nodes that contain the text, and the last match is the one
    // that gets scrolled.
    val scrollers = onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange) and hasAnyDescendant(hasText(text)))
    scrollers.fetchSemanticsNodes().lastOrNull()?.let { column ->
        scrollers.onLast().performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, top - column.boundsInRoot.top) }
        waitForIdle()
    }
    node.performClick()
    waitForIdle()
}

fun AndroidComposeTestRule<*, *>.type(label: String, value: String) {
    // A field is found by a label text together with a set-text action, so plain labels with the
    // same wording are skipped.
    waitUntil(10_000) { ShadowLooper.idleMainLooper(); onAllNodes(hasSetTextAction() and hasText(label)).fetchSemanticsNodes().isNotEmpty() }
    // Replaces the whole field content instead of appending to it.
    onAllNodes(hasSetTextAction() and hasText(label))[0].performTextReplacement(value)
    waitForIdle()
}

fun AndroidComposeTestRule<*, *>.waitGone(text: String) =
    waitUntil(10_000) { ShadowLooper.idleMainLooper(); !has(text) }

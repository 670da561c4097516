/*
 * Smoke test of the start screen: the home title appears, the written screenshot is not empty, and
 * switching to the studios tab and back shows the home title again.
 */
package art.dinkel.sabai

import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    @get:Rule val app = appRule()

    /** The README's start: the vault opens, the start tab shows, target/start.png holds the screen. */
    @Test
    fun startShowsHomeAndTabsSwitch() {
        app.waitForText(sabai("homeTitle"))
        assertTrue(app.screenshot("start.png").length() > 0)
        app.click(sabai("studios"))
        app.click(sabai("start"))
        app.waitForText(sabai("homeTitle"))
    }
}

/*
 * Draws the bottom navigation bar with one item per tab. Each item's selected state follows the
 * shared tab holder. A click clears the barcode assignment and every overlay holder (product,
 * visit, scan, privacy, community) before it sets the tab, so the chosen tab shows with no overlay
 * still set.
 */
package art.dinkel.sabai

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Book
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.ShoppingCart
import androidx.compose.material.icons.rounded.Spa
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * The four tabs start (0), products (1), studios (2) and journal (3). Choosing one closes every
 * overlay and drops any barcode assignment.
 */
@Composable
internal fun SabaiBottomBar(
    assignment: MutableState<BarcodeAssignment>,
    recoveryUnavailable: MutableState<Boolean>,
    tab: MutableIntState,
    product: MutableState<JSONObject?>,
    visit: MutableState<JSONObject?>,
    scan: MutableState<Boolean>,
    privacy: MutableState<Boolean>,
    community: MutableState<Boolean>,
) {
    // The bar takes the app's SabaiSurface colour, the same one the start screen uses for its
    // journal tile.
    NavigationBar(containerColor = SabaiSurface) {
        // A tab's position in this list is its number: the start screen's tiles set 1, 2 and 3,
        // and the content screen matches "tab0".."tab3". Reordering the list would therefore
        // change where those jumps land. Each key is also the sabaiText key for the item's label.
        listOf("start" to Icons.Rounded.Home, "products" to Icons.Rounded.ShoppingCart, "studios" to Icons.Rounded.Spa, "journal" to Icons.Rounded.Book)
            .forEachIndexed { index, (key, icon) ->
                NavigationBarItem(
                    selected = tab.intValue == index,
                    onClick = {
                        clearAssignment(assignment, recoveryUnavailable)
                        product.value = null
                        visit.value = null
                        scan.value = false
                        privacy.value = false
                        community.value = false
                        tab.intValue = index
                    },
                    icon = { Icon(icon, null) },
                    label = { Text(sabaiText(key)) },
                )
            }
    }
}

/*
 * Sets up the app's window and root UI: the status and navigation bars become Cream with dark
 * icons, then Compose content is set under a Material 3 light theme built from the app's colors,
 * shapes and typography, with Sabai as the root composable.
 */
package art.dinkel.sabai

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.core.view.WindowCompat

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // The superclass call comes first so the activity is fully created before its window and
        // content are set up.
        super.onCreate(savedInstanceState)
        // Cream system bars with dark icons.
        WindowCompat.getInsetsController(
            window, window.decorView,
        ).isAppearanceLightStatusBars = true
        // The navigation bar also gets dark icons, because both bars are set to the same light
        // Cream below.
        WindowCompat.getInsetsController(
            window, window.decorView,
        ).isAppearanceLightNavigationBars = true
        window.statusBarColor = Cream.toArgb()
        window.navigationBarColor = Cream.toArgb()
        setContent {
            // Each on-color is the text and icon color used over its base color, such as white on
            // Teal and Ink on Mango.
            MaterialTheme(
                colorScheme = lightColorScheme(
                    primary = Teal,
                    onPrimary = Color.White,
                    secondary = Teal,
                    onSecondary = Color.White,
                    secondaryContainer = SabaiSurface,
                    onSecondaryContainer = Ink,
                    tertiary = Mango,
                    onTertiary = Ink,
                    background = Cream,
                    onBackground = Ink,
                    surface = SabaiSurface,
                    onSurface = Ink,
                    onSurfaceVariant = Color(0xFF566D67),
                    outline = Color(0xFF60877B),
                ),
                shapes = sabaiShapes,
                typography = sabaiTypography,
            ) {
                // Sabai is composed inside the theme, so Material components in its tree use the
                // colors, shapes and typography given above.
                Sabai(activity = this@MainActivity)
            }
        }
    }
}

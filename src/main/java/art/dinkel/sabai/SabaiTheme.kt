/*
 * Defines the app's Material shape scale, rounding corners from 8dp up to 28dp, and a Typography.
 */
package art.dinkel.sabai

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.ui.unit.dp

val sabaiShapes = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small = RoundedCornerShape(12.dp),
    medium = RoundedCornerShape(16.dp),
    large = RoundedCornerShape(20.dp),
    extraLarge = RoundedCornerShape(28.dp),
)

/**
 * Typography() takes every Material default text style.
 */
val sabaiTypography = Typography()

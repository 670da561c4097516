/*
 * Turns a captured photo into a product candidate. It decodes and shrinks the image off the main
 * thread, uploads it as a base64 JPEG data URI, and opens the returned product only if the
 * assignment generation still matches the token. The camera files are cleared whether the upload
 * succeeds or throws.
 */
package art.dinkel.sabai

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.ByteArrayOutputStream

internal suspend fun takePhoto(photoToken: Int, pendingPhoto: MutableState<Uri?>, context: Context, uri: Uri, scope: CoroutineScope, api: Api, language: MutableState<String>, operation: MutableState<QuietWork?>, assignment: MutableState<BarcodeAssignment>, product: MutableState<JSONObject?>, scan: MutableState<Boolean>, cameraFiles: CameraFiles, photoUri: MutableState<String?>) {
    pendingPhoto.value = null
    try {
        val candidate = withContext(Dispatchers.IO) {
            // Halves each side while decoding, so a 4000x3000 photo arrives as 2000x1500.
            val decodeOptions = BitmapFactory.Options().apply { inSampleSize = 2 }
            val bitmap = context.contentResolver.openInputStream(uri).use { stream ->
                BitmapFactory.decodeStream(stream, null, decodeOptions)
            } ?: throw IllegalStateException(SabaiCopy.text("photoUnreadable", language.value))
            // Downscale so the longer side is at most 1600 px, never upscale.
            val scale = (1600.0 / maxOf(bitmap.width, bitmap.height)).coerceAtMost(1.0)
            // For that 2000x1500 image the scale is 0.8, which gives 1600x1200, while a 1200x900
            // image keeps a scale of 1.0.
            val scaled = Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt(), (bitmap.height * scale).toInt(), true)
            val jpeg = ByteArrayOutputStream()
            scaled.compress(Bitmap.CompressFormat.JPEG, 85, jpeg)
            val encoded = "data:image/jpeg;base64," + Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP)
            // Launched in the caller's scope rather than in the IO context, so the progress state
            // is set from that scope.
            scope.launch { operation.value = QuietWork("photoUpload") }
            JSONObject(api.request("POST", "/api/photo", JSONObject().put("consent", true).put("image", encoded))).getJSONObject("product")
        }
        // Ignore results of photos superseded by a newer assignment.
        if (photoToken == assignment.value.generation) {
            openCandidate(assignment, product, candidate)
            scan.value = false
        }
    } finally {
        // Runs after success, after a stale result and after any exception, which then still
        // propagates.
        clearPhoto(cameraFiles, photoUri, pendingPhoto)
    }
}

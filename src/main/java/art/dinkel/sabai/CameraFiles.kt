/*
 * Owns the camera's output folder: clear removes just the photo, while clearOrphans removes
 * everything else and, unless it is kept, the photo too.
 */
package art.dinkel.sabai

import java.io.File

/**
 * The camera writes only photo; anything else in dir is a leftover.
 */
class CameraFiles(private val dir: File) {
    val photo = File(dir, "photo.jpg")

    fun clear() {
        photo.delete()
    }

    fun clearOrphans(keepPhoto: Boolean) {
        dir.listFiles()?.filter { !keepPhoto || it != photo }?.forEach { it.deleteRecursively() }
    }
}

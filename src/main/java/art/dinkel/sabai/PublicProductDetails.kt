/*
 * Builds a detail source by wiring file read, bundled, write and HTTP get functions into a
 * repository.
 */
package art.dinkel.sabai

import android.content.Context

fun publicDetailRepository(context: Context): PublicDetailSource {
    val app = context.applicationContext
    val files = PublicDetailFiles(app)
    val http = PublicDetailHttp()
    return PublicDetailRepository(files::read, files::bundled, files::write, http::get)
}

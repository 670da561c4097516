package art.dinkel.sabai

import com.google.gson.stream.JsonReader
import java.io.Reader
import org.json.JSONObject

/**
 * Reads the catalogue array product by product instead of materializing the
 * whole array; only one product object is held at a time.
 */
object CatalogStream {
  fun <T> withProducts(
    source: Reader,
    block: (Iterator<JSONObject>) -> T
  ): T {
    JsonReader(source).use { reader ->
      reader.beginArray()
      val products = CatalogProductIterator(reader)
      val result = block(products)
      // block must consume every product; unread products throw IllegalArgumentException, and this
      // also checks the closing bracket.
      require(!products.hasNext())
      return result
    }
  }
}

/*
 * Turns a JSON array read from a Gson JsonReader into a lazy stream of org.json objects, one
 * element at a time. The reader must already be inside the array; the iterator closes the array
 * and checks that nothing follows it.
 */
package art.dinkel.sabai

import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import org.json.JSONObject

internal class CatalogProductIterator(
  private val reader: JsonReader
) : Iterator<JSONObject> {
  private var finished = false

  override fun hasNext(): Boolean {
    // endArray() may run only once, so after the end is reached, repeated calls return false here.
    if (finished) return false
    if (reader.hasNext()) return true
    reader.endArray()
    // Content after the array is rejected.
    require(reader.peek() == JsonToken.END_DOCUMENT)
    finished = true
    return false
  }

  override fun next(): JSONObject {
    // A non-object element throws instead of being parsed.
    require(reader.peek() == JsonToken.BEGIN_OBJECT)
    return JSONObject(JsonParser.parseReader(reader).toString())
  }
}

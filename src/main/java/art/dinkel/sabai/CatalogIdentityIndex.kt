/*
 * Maps product ids and barcodes to list positions, either taking both prebuilt maps as given or
 * scanning the products.
 */
package art.dinkel.sabai

import org.json.JSONObject

class CatalogIdentityIndex(
  products: List<JSONObject>,
  verifiedIds: Map<String, Int>? = null,
  verifiedBarcodes: Map<String, Int>? = null
) {
  val ids: Map<String, Int>
  val barcodes: Map<String, Int>

  init {
    if (verifiedIds != null && verifiedBarcodes != null) {
      ids = verifiedIds
      barcodes = verifiedBarcodes
    } else {
      val ids = HashMap<String, Int>()
      val barcodes = HashMap<String, Int>()
      val barcodePattern = Regex("[0-9]{8,14}")
      for (i in products.indices) {
        val p = products[i]
        // A repeated id keeps its last position, while barcodes of 8 to 14 digits keep their
        // first.
        ids[p.optString("id")] = i
        p.opt("barcode").let { if (it is String && barcodePattern.matches(it)) barcodes.putIfAbsent(it, i) }
      }
      this.ids = ids
      this.barcodes = barcodes
    }
  }
}

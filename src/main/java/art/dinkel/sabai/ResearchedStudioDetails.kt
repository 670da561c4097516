/*
 * Renders one researched studio's details from a JSON object as a sequence of Text and TextButton
 * composables. Labels come from the copy helpers in the given language, and values are read mostly
 * with opt* calls. The services array feeds both the service lines and the source links. Each link
 * must pass ResearchedStudios.safeUrl before its button appears, and clicks go to onOpenUrl.
 */
package art.dinkel.sabai

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun ResearchedStudioDetails(p: JSONObject, language: String, onOpenUrl: (String) -> Unit) {
    fun copyText(key: String) = ResearchedStudioCopy.text(key, language)

    Text(copyText("merchantInformation"))
    Text(p.optString("region"))
    // The notice appears if the stale flag is true or verification has that exact value; an absent
    // flag reads as false.
    if (p.optBoolean("stale") || p.optString("verification") == "public-source-not-on-site") {
        Text(StudioSearchCopy.text("sourceUnverified", language))
    }
    if (p.optString("license").contains("ODbL")) {
        Text(
            StudioSearchCopy.text("source", language),
        )
    }
    Text(copyText("originalSourceTerms"))
    Text(
        "${copyText("verifiedAt")}: ${p.optString("verifiedAt")}",
    )
    Text(
        "${copyText("phone")}: ${p.text("phone", copyText("missing"))}",
    )
    Text(
        "${copyText("openingHours")}: ${p.text("openingHours", copyText("missing"))}",
    )
    Text(copyText("services"))
    val services = p.optJSONArray("services") ?: JSONArray()
    // An absent or empty services array shows the missing label, and the loop below runs zero
    // times.
    if (services.length() == 0) {
        Text(copyText("missing"))
    }
    repeat(services.length()) { index ->
        val service = services.getJSONObject(index)
        // Only numeric durations are kept: 60.0 prints as 60 with the minutes label, while 45.5
        // keeps its fraction. Any other value gives null and is left out.
        val duration = (service.opt("durationMinutes") as? Number)
            ?.toDouble()
            ?.let { if (it % 1.0 == 0.0) "${it.toInt()} ${copyText("minutes")}" else "$it ${copyText("minutes")}" }
        // A price is shown only when it is stored as a JSON string.
        val price = service.opt("price") as? String
        // optString gives an empty name rather than null, so the name slot is always kept, as in
        // name · price · duration.
        Text(
            listOfNotNull(service.optString("name"), price, duration).joinToString(" · "),
        )
    }
    // Source links in order of first appearance, without duplicates; unsafe URLs are dropped.
    val evidenceUrls = buildSet {
        add(p.optString("sourceUrl"))
        p.optJSONArray("sourceEvidence")?.objects()?.forEach { add(it.optString("url")) }
        services.objects().forEach { add(it.optString("sourceUrl")) }
    }.mapNotNull { ResearchedStudios.safeUrl(it) }
    evidenceUrls.forEach { url ->
        val openUrl = remember(onOpenUrl, url) { { onOpenUrl(url) } }
        TextButton(onClick = openUrl) { Text("${copyText("source")} · $url") }
    }
    ResearchedStudios.safeUrl(p.optString("website"))?.let { url ->
        val openUrl = remember(onOpenUrl, url) { { onOpenUrl(url) } }
        TextButton(onClick = openUrl) { Text("${copyText("website")} · $url") }
    }
    ResearchedStudios.safeUrl(p.optString("googleMapsUrl"))?.let { url ->
        val openUrl = remember(onOpenUrl, url) { { onOpenUrl(url) } }
        // This button shows only the maps label, not the URL.
        TextButton(onClick = openUrl) { Text(copyText("maps")) }
    }
}

package art.dinkel.sabai

import androidx.compose.runtime.MutableState
import java.net.URLEncoder
import org.json.JSONObject

/**
 * The place found for the area name the user typed; ResearchedStudios.coordinates reads its lat
 * and lon.
 */
internal suspend fun geocodePlace(request: suspend (String) -> String, requestedArea: MutableState<String>): JSONObject =
    JSONObject(request("/api/geocode?q=" + URLEncoder.encode(requestedArea.value, "UTF-8")))

/**
 * The regional list from the injected request, else from the hub, validated by parsePublic.
 */
internal suspend fun regionalStudioRows(regionalRequest: (suspend () -> String)?): List<JSONObject> =
    ResearchedStudios.parsePublic(regionalRequest?.invoke() ?: ResearchedStudios.fetchPublic())

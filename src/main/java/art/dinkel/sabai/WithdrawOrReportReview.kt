package art.dinkel.sabai

import org.json.JSONObject

/**
 * Withdraws the user's own public review ("mine"), or reports another's, which the feed then hides.
 */
internal fun withdrawOrReportReview(review: JSONObject, api: Api): String =
    if (review.optBoolean("mine") || review.optInt("mine") == 1) api.request("DELETE", "/api/community/${review.optString("id")}")
    else api.request("POST", "/api/community/${review.optString("id")}/report")

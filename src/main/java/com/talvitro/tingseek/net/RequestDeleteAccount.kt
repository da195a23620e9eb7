/*
 * Sends one request to the API and returns the JSON reply as an untyped map. A non-2xx status or a
 * body that is not a JSON object ends in an exception.
 */
package com.talvitro.tingseek.net

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun requestDeleteAccount(
    path: String,
    auth: Boolean,
    method: String,
    body: Any?,
): Map<String, Any?> {
    val url = ApiClient.baseUrl
        .trimEnd('/') + "/api" + path
    val reqBuilder = ApiClient.withClientHeaders(Request.Builder().url(url))
    if (auth) {
        ApiClient.token?.let { reqBuilder.header("Authorization", "Bearer $it") }
    }
    when (method) {
        "GET" -> reqBuilder.get()
        "POST" -> reqBuilder.post(
            (body?.let { ApiClient.gson.toJson(it) } ?: "{}")
                .toRequestBody(ApiClient.json),
        )
        else -> reqBuilder.method(method, null)
    }
    val call = ApiClient.http.newCall(reqBuilder.build())
    // use closes the response once the body is read, whether the block returns or throws.
    return call.execute().use { resp ->
        val text = resp.body?.string().orEmpty()
        if (!resp.isSuccessful) {
            if (auth && resp.code == 401) ApiClient.notifyUnauthorized()
            throw ApiClient.errorFrom(resp.code, text)
        }
        // Gson parses an untyped map with its default rules, so JSON numbers arrive as Double,
        // such as 3 read as 3.0.
        @Suppress("UNCHECKED_CAST")
        (ApiClient.gson.fromJson(text, Map::class.java) as? Map<String, Any?>)
            ?: throw ApiException("", resp.code)
    }
}

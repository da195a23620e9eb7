/*
 * Performs one API call for a custom-lesson favorite and returns the parsed
 * CustomLessonFavoriteResponse. Non-success replies throw instead of returning.
 */
package com.talvitro.tingseek.net

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun favoriteCustomLessonRequest(
  path: String,
  auth: Boolean,
  method: String,
  body: Any?,
): CustomLessonFavoriteResponse {
  val builder = ApiClient.withClientHeaders(Request.Builder().url(ApiClient.baseUrl.trimEnd('/') + "/api" + path))
  if (auth) ApiClient.token?.let { builder.header("Authorization", "Bearer $it") }
  when (method) {
    "GET" -> builder.get()
    "POST" -> {
      // A null body is sent as an empty JSON object, so POST always carries a JSON payload;
      // methods other than GET and POST go out with no body.
      val bodyJson = body?.let { ApiClient.gson.toJson(it) } ?: "{}"
      builder.post(bodyJson.toRequestBody(ApiClient.json))
    }
    else -> builder.method(method, null)
  }
  ApiClient.http.newCall(builder.build()).execute().use { resp ->
    val text = resp.body?.string().orEmpty()
    if (!resp.isSuccessful) {
      if (auth && resp.code == 401) ApiClient.notifyUnauthorized()
      throw ApiClient.errorFrom(resp.code, text)
    }
    return ApiClient.gson.fromJson(text, CustomLessonFavoriteResponse::class.java)
      ?: throw ApiException("", resp.code)
  }
}

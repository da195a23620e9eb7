/*
 * Builds an /api request with client headers and an optional bearer token, runs it off the main
 * thread and reads the JSON reply as a CaptchaResponse. Failure statuses are thrown as errors.
 */
package com.talvitro.tingseek.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun requestCaptchaJson(
  path: String,
  auth: Boolean,
  method: String,
  body: Any?,
): CaptchaResponse = withContext(Dispatchers.IO) {
  val builder = ApiClient.withClientHeaders(
    Request.Builder().url(ApiClient.baseUrl.trimEnd('/') + "/api" + path),
  )
  if (auth) {
    ApiClient.token?.let { builder.header("Authorization", "Bearer $it") }
  }
  val requestBody = when (method) {
    "GET" -> {
      builder.get()
      null
    }
    "POST" -> {
      // A null body still sends "{}", so a POST always carries a JSON object.
      val payload = if (body != null) ApiClient.gson.toJson(body) else "{}"
      payload.toRequestBody(ApiClient.json)
    }
    else -> {
      builder.method(method, null)
      null
    }
  }
  if (requestBody != null) {
    builder.post(requestBody)
  }
  ApiClient.http.newCall(builder.build()).execute().use {
    val raw = it.body?.string().orEmpty()
    if (!it.isSuccessful) {
      // The unauthorized hook fires only for a 401 on a call made with auth, and the error from
      // errorFrom is thrown after it.
      if (auth && it.code == 401) ApiClient.notifyUnauthorized()
      throw ApiClient.errorFrom(it.code, raw)
    }
    ApiClient.gson.fromJson(raw, CaptchaResponse::class.java)
      ?: throw ApiException("", it.code)
  }
}

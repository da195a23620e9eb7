/*
 * Requests a QuoteResponse from "/api" plus the path using GET, POST or another method, returning
 * the decoded reply or throwing.
 */
package com.talvitro.tingseek.net

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun fetchQuote(path: String, auth: Boolean, method: String, body: Any?): QuoteResponse {
    val req = ApiClient.withClientHeaders(Request.Builder().url(ApiClient.baseUrl.trimEnd(*charArrayOf()) + "/api" + path))
    if (auth) ApiClient.token?.let { req.header("Authorization", "Bearer " + it) }
    when (method) {
        "GET" -> req.get()
        "POST" -> {
            // POST always carries a JSON body: the object serialized by Gson, or "{}" when none is
            // given.
            val json = body?.let { ApiClient.gson.toJson(it) } ?: "{}"
            req.post(json.toRequestBody(ApiClient.json))
        }
        else -> req.method(method, null)
    }
    // use closes the response on both the return and the throw paths; the body is read as text
    // once and is empty when missing.
    return ApiClient.http.newCall(req.build()).execute().use { resp ->
        val text = resp.body?.string().orEmpty()
        if (!resp.isSuccessful) {
            if (auth && resp.code == 401) ApiClient.notifyUnauthorized()
            throw ApiClient.errorFrom(resp.code, text)
        }
        ApiClient.gson.fromJson(text, QuoteResponse::class.java) ?: throw ApiException("", resp.code)
    }
}

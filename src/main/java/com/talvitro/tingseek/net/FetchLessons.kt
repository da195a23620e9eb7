/*
 * Loads every lesson summary with a GET on "/api/lessons", sending the bearer token whenever one
 * is stored.
 */
package com.talvitro.tingseek.net

import okhttp3.Request

suspend fun fetchLessons(): List<LessonSummary> {
    val req = ApiClient.withClientHeaders(Request.Builder().url(ApiClient.baseUrl.trimEnd(*charArrayOf()) + "/api/lessons")).get()
    ApiClient.token?.let { req.header("Authorization", "Bearer " + it) }
    return ApiClient.http.newCall(req.build()).execute().use { resp ->
        val text = resp.body?.string().orEmpty()
        // Non-2xx replies throw, with no unauthorized notification even on 401; a body that
        // decodes to null becomes an empty list below.
        if (!resp.isSuccessful) throw ApiClient.errorFrom(resp.code, text)
        ApiClient.gson.fromJson(text, Array<LessonSummary>::class.java)?.toList() ?: emptyList()
    }
}

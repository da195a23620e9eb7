package com.talvitro.tingseek.store

import java.net.URL

/**
 * Validates legal-page URLs: a malformed string yields null instead of throwing,
 * and only http(s) URLs with a host are accepted.
 */
object LegalUrl {

    /** The trimmed URL when it is a well-formed http(s) URL with a host, else null. */
    fun parse(raw: String?): String? {
        val candidate = raw?.trim().orEmpty()
        if (candidate.isEmpty()) return null
        val uri = runCatching { URL(candidate) }.getOrNull() ?: return null
        val scheme = uri.protocol.lowercase()
        if (scheme != "http" && scheme != "https") return null
        if (uri.host.isNullOrEmpty()) return null
        return candidate
    }
}

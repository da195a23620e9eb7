package com.talvitro.tingseek.net

/**
 * A failed backend call: [code] is the HTTP status, [errorCode] the backend's machine-readable code
 * when the error body carried one.
 */
class ApiException(message: String, val code: Int, val errorCode: String? = null) : Exception(message) {
    /**
     * Only the HTTP status is checked here; the expired and quota checks below look only at
     * errorCode, whatever the status.
     */
    fun isUnauthorized(): Boolean = code == 401

    /** 会员已到期（后端以 403 + account_expired 返回）。 */
    fun isExpired(): Boolean = errorCode == "account_expired"

    /** 今日测评次数已用完（后端以 429 + quota_exhausted 返回）。 */
    fun isQuotaExhausted(): Boolean = errorCode == "quota_exhausted"
}

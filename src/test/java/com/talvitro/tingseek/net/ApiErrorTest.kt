/*
 * Checks how ApiClient.errorFrom turns a status and body into an ApiException: a JSON body
 * supplies the message and errorCode that drive isExpired and isQuotaExhausted, a non-JSON body
 * falls back to "HTTP <status>" with no code, and status 401 counts as unauthorized even with an
 * empty body.
 */
package com.talvitro.tingseek.net

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ApiErrorTest {
    @Test fun errorBodiesMapToMessageAndCode() {
        val expired = ApiClient.errorFrom(403, """{"message":"会员已到期","errorCode":"account_expired"}""")
        assertEquals("会员已到期", expired.message)
        assertTrue(expired.isExpired())
        assertFalse(expired.isUnauthorized())

        val quota = ApiClient.errorFrom(429, """{"message":"今日测评次数已用完","errorCode":"quota_exhausted"}""")
        assertTrue(quota.isQuotaExhausted())
        assertFalse(quota.isExpired())

        val bad = ApiClient.errorFrom(502, "<html>Bad gateway</html>")
        assertEquals("HTTP 502", bad.message)
        assertNull(bad.errorCode)
        assertTrue(ApiClient.errorFrom(401, "").isUnauthorized())
    }
}

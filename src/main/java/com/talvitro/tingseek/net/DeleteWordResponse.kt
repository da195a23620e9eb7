/*
 * Reports request success and, separately, whether anything was actually deleted.
 */
package com.talvitro.tingseek.net

data class DeleteWordResponse(
    val ok: Boolean,
    val deleted: Boolean
)

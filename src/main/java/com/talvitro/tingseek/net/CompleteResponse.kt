/*
 * Carries an ok flag together with a ProgressState snapshot.
 */
package com.talvitro.tingseek.net

data class CompleteResponse(
    val ok: Boolean,
    val state: ProgressState
)

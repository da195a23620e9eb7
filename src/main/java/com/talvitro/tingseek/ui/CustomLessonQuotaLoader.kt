/*
 * Suspend block that loads the custom-lesson quota by calling customLessonCreateScreenLoadQuota
 * with the loading flag, quota, error state and app state it was built with. The coroutine scope
 * it receives is not passed on.
 */
package com.talvitro.tingseek.ui

import androidx.compose.runtime.MutableState
import com.talvitro.tingseek.net.CustomLessonQuotaResponse
import com.talvitro.tingseek.store.AppState
import kotlinx.coroutines.CoroutineScope

internal class CustomLessonQuotaLoader(
    private val quotaLoading: MutableState<Boolean>,
    private val quota: MutableState<CustomLessonQuotaResponse?>,
    private val serverError: MutableState<String?>,
    private val app: AppState
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        customLessonCreateScreenLoadQuota(quotaLoading, quota, serverError, app)
    }
}

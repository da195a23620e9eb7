/*
 * Drives a login and registration form whose fields live in Compose MutableState values.
 * loadCaptcha fetches a captcha into the id and svg states in a coroutine. The private submit
 * reads every state once and passes setters as lambdas to the public submit, which checks the form
 * and then calls ApiClient register or login. Each caught failure clears the typed captcha and
 * reloads it, so the next attempt uses a fresh captcha. The last two helpers scale a child's
 * measured height by an animation progress and fill the lower half of a drawing area.
 */
package com.talvitro.tingseek.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import com.talvitro.tingseek.net.ApiClient
import com.talvitro.tingseek.store.AppState
import com.talvitro.tingseek.ui.theme.Ting
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * These helpers only read or write .value; loadCaptcha and the private submit use them to reach
 * each state through a named call.
 */
private fun modeValue(state: MutableState<String>): String = state.value

private fun accountValue(state: MutableState<String>): String = state.value

private fun passwordValue(state: MutableState<String>): String = state.value

private fun nicknameValue(state: MutableState<String>): String = state.value

private fun captchaInputValue(state: MutableState<String>): String = state.value

private fun captchaIdValue(state: MutableState<String>): String = state.value

private fun captchaSvgValue(state: MutableState<String>): String = state.value

private fun errorValue(state: MutableState<String>): String = state.value

private fun loadingValue(state: MutableState<Boolean>): Boolean = state.value

private fun setLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun captchaFailedValue(state: MutableState<Boolean>): Boolean = state.value

private fun setCaptchaFailed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun toggleValue(state: MutableState<Boolean>): Boolean = state.value

private fun setToggle(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Launches in scope and clears the failure flag first, so a retry starts from a clean state;
 * success stores both id and svg.
 */
internal fun loadCaptcha(
    scope: kotlinx.coroutines.CoroutineScope,
    captchaFailed: MutableState<Boolean>,
    captchaId: MutableState<String>,
    captchaSvg: MutableState<String>,
    error: MutableState<String>,
) {
    scope.launch {
        setCaptchaFailed(captchaFailed, false)
        val result = runCatching { ApiClient.captcha() }
        result.getOrNull()?.let { captcha ->
            setCaptchaId(captchaId, captcha.id)
            setCaptchaSvg(captchaSvg, captcha.svg)
        }
        result.exceptionOrNull()?.let { failure ->
            setCaptchaFailed(captchaFailed, true)
            // submit sets its own error before calling reloadCaptcha, so after a failed submit
            // that message stays and a captcha failure shows only through the flag.
            if (errorValue(error).isEmpty()) setError(error, "验证码加载失败（${failure.message ?: "网络异常"}），点击图片重试")
        }
    }
}

/**
 * State values are read at call time, so edits made while the request runs do not change it.
 */
private fun submit(
    scope: kotlinx.coroutines.CoroutineScope,
    error: MutableState<String>,
    account: MutableState<String>,
    captchaInput: MutableState<String>,
    password: MutableState<String>,
    mode: MutableState<String>,
    loading: MutableState<Boolean>,
    app: AppState,
    nickname: MutableState<String>,
    captchaId: MutableState<String>,
    captchaFailed: MutableState<Boolean>,
    captchaSvg: MutableState<String>,
) = submit(
    scope, modeValue(mode), accountValue(account), passwordValue(password), nicknameValue(nickname),
    captchaInputValue(captchaInput), captchaIdValue(captchaId), app, { setLoading(loading, it) }, { setError(error, it) },
) {
    // 失败后清空已输入的验证码并重新加载
    setCaptcha(captchaInput, "")
    loadCaptcha(scope, captchaFailed, captchaId, captchaSvg, error)
}

/**
 * Checks the form, then registers or logs in; after a failure the error is shown and
 * [reloadCaptcha] asks for a fresh captcha.
 */
internal fun submit(
    scope: CoroutineScope,
    mode: String,
    account: String,
    password: String,
    nickname: String,
    captchaInput: String,
    captchaId: String,
    app: AppState,
    setLoading: (Boolean) -> Unit,
    setError: (String) -> Unit,
    reloadCaptcha: () -> Unit,
) {
    // Clearing first means a form that passes every check shows no stale message.
    setError("")
    // Account and captcha are trimmed but the password is not, so "1234567 " counts as 8
    // characters and passes the register check.
    val acc = account.trim()
    val cap = captchaInput.trim()
    if (acc.isEmpty() || password.isEmpty()) {
        setError("请填写账号和密码")
        return
    }
    // Only register mode enforces the length; login accepts any non-empty password.
    if (mode == "register" && password.length < 8) {
        setError("密码至少 8 位")
        return
    }
    if (cap.isEmpty()) {
        setError("请输入图片验证码")
        return
    }
    // Loading is set before the launch and cleared after the try/catch, so both success and a
    // caught exception reset it.
    setLoading(true)
    scope.launch {
        try {
            if (mode == "register") {
                ApiClient.register(acc, password, nickname.trim(), captchaId, cap)
            } else {
                ApiClient.login(acc, password, captchaId, cap)
            }
            // Runs only when register or login returned without throwing; its messages go to the
            // same error state.
            app.afterAuth { msg -> setError(msg) }
        } catch (e: Exception) {
            setError(e.message ?: "操作失败")
            // Called after setError so the submit message is already in place when loadCaptcha
            // checks for an existing error.
            reloadCaptcha()
        }
        setLoading(false)
    }
}

private fun setCaptchaId(state: MutableState<String>, value: String) { state.value = value }

private fun setCaptchaSvg(state: MutableState<String>, value: String) { state.value = value }

private fun setError(state: MutableState<String>, value: String) { state.value = value }

private fun setCaptcha(state: MutableState<String>, value: String) { state.value = value }

private fun MeasureScope.measureAnimated(
    progress: Animatable<Float, AnimationVector1D>,
    measurable: Measurable,
    constraints: Constraints,
): MeasureResult {
    // 先按子项完整高度测量，再按动画进度决定布局高度。
    val placeable = measurable.measure(constraints)
    // A 200 px child at progress 0.5 gets height 100; coerceIn keeps the result within
    // 0..maxHeight.
    val height = (placeable.height * progress.value).roundToInt().coerceIn(0, constraints.maxHeight)
    return layout(placeable.width, height) { placeable.place(0, 0) }
}

// 从一半高度处开始向下铺 surface 色
private fun DrawScope.drawBackdrop() {
    // For a 400 px tall area the fill starts at 200 and covers everything below it.
    val top = size.height * 0.5f
    drawRect(Ting.surface, topLeft = Offset(0f, top), size = Size(size.width, size.height))
}

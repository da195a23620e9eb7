package com.talvitro.tingseek.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvitro.tingseek.R
import com.talvitro.tingseek.store.AppState
import com.talvitro.tingseek.ui.theme.Ting
import com.talvitro.tingseek.ui.theme.TingFont
import kotlinx.coroutines.CoroutineScope

// 昵称框有焦点时切到登录 tab，先把焦点交给 requester
private fun onTabChanged(
  requester: FocusRequester,
  focusedState: MutableState<Boolean>,
  modeState: MutableState<String>,
  captchaTextState: MutableState<String>,
  m: String,
) {
  // Focus is moved before the mode changes. If the nickname field is unfocused, or the target mode
  // is anything other than "login", no focus request is made.
  if (isFocused(focusedState) && m == "login") requester.requestFocus()
  setMode(modeState, m)
  // Every tab switch clears the captcha text, so text left over from one mode never shows in the
  // other.
  setCaptchaText(captchaTextState, "")
}
private fun onAccountChanged(accountState: MutableState<String>, value: String) = setAccount(accountState, value)
private fun focusInput(requester: FocusRequester) {
  requester.requestFocus()
}
private fun onPasswordChanged(passwordState: MutableState<String>, value: String) = setPassword(passwordState, value)
private fun focusNext(
  nicknameFocus: FocusRequester,
  captchaFocus: FocusRequester,
  modeState: MutableState<String>,
) {
  // Only "register" goes to the nickname field; every other mode, including "login", jumps
  // straight to the captcha field.
  if (mode(modeState) == "register") nicknameFocus.requestFocus() else captchaFocus.requestFocus()
}
/**
 * Writes the field's focus into focusedState on every focus change, which is the flag onTabChanged
 * checks. The IME Next action skips ahead to the captcha field.
 */
@Composable
private fun AnimatedVisibilityScope.NicknameField(
  nicknameFocus: FocusRequester,
  nicknameState: MutableState<String>,
  focusedState: MutableState<Boolean>,
  captchaFocus: FocusRequester,
) {
  TingField(
    value = nickname(nicknameState),
    onValueChange = { setNickname(nicknameState, it) },
    placeholder = "昵称（选填）",
    icon = R.drawable.ic_smile,
    modifier = Modifier.fillMaxWidth().onFocusChanged { setFocused(focusedState, it.isFocused) },
    focusRequester = nicknameFocus,
    imeAction = ImeAction.Next,
    onImeAction = { captchaFocus.requestFocus() },
  )
}

private fun onCaptchaInputChanged(captchaInputState: MutableState<String>, value: String) =
  setCaptchaInput(captchaInputState, value)

/**
 * Focus is cleared before submit runs, so no field still holds focus while the submission
 * proceeds.
 */
private fun onCaptchaDone(manager: FocusManager, submit: () -> Unit) {
  manager.clearFocus()
  submit()
}

private fun reloadCaptcha(
  scope: CoroutineScope,
  loading: MutableState<Boolean>,
  captchaId: MutableState<String>,
  captchaImage: MutableState<String>,
  captchaInput: MutableState<String>,
) {
  // Passes the loading flag, the captcha id, image and input states straight to loadCaptcha,
  // together with the scope it launches in.
  loadCaptcha(scope, loading, captchaId, captchaImage, captchaInput)
}

private fun onSubmitClick(manager: FocusManager, submit: () -> Unit) {
  manager.clearFocus()
  submit()
}

@Composable
internal fun AnimatedVisibilityScope.AuthFooter(
  appState: AppState,
  mode: String,
) {
  Column {
    // Any mode other than "register", such as "login", gets the sign-in wording.
    val consentText = if (mode == "register") "注册即表示同意" else "登录即表示同意"
    ConsentLine(
      prefix = consentText,
      termsUrl = appState.termsUrl,
      privacyUrl = appState.privacyUrl,
      textColor = Ting.text2,
      linkColor = Ting.primaryInk,
      modifier = Modifier.padding(top = 12.dp),
      fontSize = 12.sp,
    )
    // The 14dp top padding separates the notices from the consent line, and 4dp separates the two
    // notice lines from each other.
    Column(modifier = Modifier.fillMaxWidth().padding(top = 14.dp), verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
      Text(text = "©2026 TingSeek 版权所有", color = Ting.text3, fontSize = TingFont.micro)
      Text(
        text = "本软件为独立开发者作品，不隶属于任何第三方，无合作关联。",
        color = Ting.text3,
        fontSize = TingFont.micro,
        textAlign = TextAlign.Center,
      )
    }
  }
}

/**
 * Each wrapper reads or writes .value directly. A write makes Compose recompose whatever read that
 * state.
 */
private fun isFocused(state: MutableState<Boolean>): Boolean = state.value
private fun setFocused(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun mode(state: MutableState<String>): String = state.value
private fun setMode(state: MutableState<String>, value: String) { state.value = value }
private fun setCaptchaText(state: MutableState<String>, value: String) { state.value = value }
private fun setAccount(state: MutableState<String>, value: String) { state.value = value }
private fun setPassword(state: MutableState<String>, value: String) { state.value = value }
private fun nickname(state: MutableState<String>): String = state.value
private fun setNickname(state: MutableState<String>, value: String) { state.value = value }
private fun setCaptchaInput(state: MutableState<String>, value: String) { state.value = value }

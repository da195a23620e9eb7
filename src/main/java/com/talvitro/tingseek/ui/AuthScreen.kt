/*
 * Renders the sign-in and sign-up screen: a brand header that fades while the keyboard is open,
 * above a white sheet holding the mode tabs, form fields, captcha, error banner, submit button and
 * footer. All form values live in remembered Compose state inside AuthScreen. loadCaptcha fills
 * the captcha id and image through ApiClient, and captchaGo passes a snapshot of the fields to
 * submit along with callbacks for loading, error and captcha refresh. On entry the screen takes
 * over any pending app.authNotice as its error and requests a captcha and the legal links. The
 * sheet slides in once per process, gated by a file-level flag.
 */
package com.talvitro.tingseek.ui

import android.provider.Settings
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvitro.tingseek.R
import com.talvitro.tingseek.net.ApiClient
import com.talvitro.tingseek.store.AppState
import com.talvitro.tingseek.ui.theme.Ting
import com.talvitro.tingseek.ui.theme.TingFont
import com.talvitro.tingseek.ui.theme.TingRadius
import com.talvitro.tingseek.ui.theme.TingSize
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

// 品牌头 + 圆角白卡（登录/注册切换 + 表单 + 验证码）；白卡入场动效在进程内只播一次
private var authIntroPlayed = false

/**
 * Dark fill behind the captcha box, so the white image, spinner and retry text stay readable in
 * every state of the box.
 */
private val CAPTCHA_FILL = Color(0xFF23232F)

@Composable
fun AuthScreen(app: AppState) {
    // Scope bound to this composition; the captcha fetch and submit both launch here, so they are
    // cancelled when AuthScreen leaves composition.
    val scope = rememberCoroutineScope()
    // 读取系统动画时长缩放，关闭动效时直接跳到终态
    val ctx = LocalContext.current

    // Holds "login" or "register" as a string; placeholders, button text and nickname visibility
    // test only for "register", so any other value renders as login.
    var mode by remember { mutableStateOf("login") }
    var account by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var nickname by remember { mutableStateOf("") }
    var captchaInput by remember { mutableStateOf("") }
    // Identifies the captcha image currently shown and is passed to submit together with
    // captchaInput; an empty captchaSvg means no image has arrived yet.
    var captchaId by remember { mutableStateOf("") }
    var captchaSvg by remember { mutableStateOf("") }
    // An empty string means no error banner is shown.
    var error by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    // When captchaSvg is empty, this tells a failed fetch (retry text) apart from one still
    // running (spinner).
    var captchaFailed by remember { mutableStateOf(false) }
    // Tracked so that switching away from register can move focus before the nickname field leaves
    // composition.
    var nicknameFocused by remember { mutableStateOf(false) }

    val accountFocus = remember { FocusRequester() }
    val passwordFocus = remember { FocusRequester() }
    val nicknameFocus = remember { FocusRequester() }
    val captchaFocus = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current

    // Resets the failure flag, then replaces id and image on success; on an exception it sets
    // captchaFailed and copies a non-null message into error. The old image is not cleared, so it
    // stays visible during a refetch and even after a failed one, because the box checks
    // captchaSvg before captchaFailed.
    fun loadCaptcha() {
        scope.launch {
            captchaFailed = false
            try {
                val captcha = ApiClient.captcha()
                captchaId = captcha.id
                captchaSvg = captcha.svg
            } catch (e: Exception) {
                captchaFailed = true
                e.message?.let { error = it }
            }
        }
    }

    // 显示 authNotice 提示
    LaunchedEffect(Unit) {
        // The notice is consumed: it is copied into error and then set to null, so it shows only
        // on the first entry after it was set.
        app.authNotice?.let {
            error = it
            app.authNotice = null
        }
    }
    // Runs once when the screen enters composition; each later captcha comes from tapping the
    // image box or from submit's refresh callback.
    LaunchedEffect(Unit) { loadCaptcha() }
    LaunchedEffect(Unit) { app.loadLegalLinksIfNeeded() }

    // 白卡上浮动效（仅首次）
    val sheetIn = remember { Animatable(if (authIntroPlayed) 1f else 0f) }
    // The flag is set before any waiting, so if this effect is cancelled mid-animation, a new
    // composition creates the Animatable at 1f and the card appears in place without replaying.
    LaunchedEffect(Unit) {
        if (authIntroPlayed) return@LaunchedEffect
        authIntroPlayed = true
        // The setting defaults to 1f when absent; 0 means the user has turned animations off, so
        // the card snaps to its final position.
        val scale = Settings.Global.getFloat(ctx.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f)
        if (scale == 0f) {
            sheetIn.snapTo(1f)
            return@LaunchedEffect
        }
        // The card waits 450 ms, then springs in; a damping ratio of 0.88 is below 1, so progress
        // overshoots slightly past 1 before settling.
        delay(450)
        sheetIn.animateTo(1f, spring(dampingRatio = 0.88f, stiffness = 110f))
    }

    // 键盘出现时隐藏品牌头
    val imeOpen = WindowInsets.ime.getBottom(LocalDensity.current) > 0
    // Fades the header between 1 and 0 over 220 ms, following imeOpen in either direction.
    val brandAlpha by animateFloatAsState(
        targetValue = if (imeOpen) 0f else 1f,
        animationSpec = tween(220, easing = LinearOutSlowInEasing),
        label = "brand",
    )

    fun captchaGo() {
        // The button is already disabled while loading, but the captcha field's Go key also calls
        // here, so this check blocks a second request from the keyboard.
        if (loading) return
        focusManager.clearFocus()
        // Nothing is sent while a request is running. The current field values are passed by
        // value, so later edits do not change a request that is already in flight. loadCaptcha is
        // handed over so that submit can clear the input and ask for a fresh captcha.
        submit(scope, mode, account, password, nickname, captchaInput, captchaId, app, { loading = it }, { error = it }) { captchaInput = ""; loadCaptcha() }
    }

    // imePadding shrinks this column when the keyboard opens, and the header's weight(1f) absorbs
    // the loss, so the sheet stays fully above the keyboard.
    Column(Modifier.fillMaxSize().statusBarsPadding().imePadding()) {
        // 品牌头随键盘淡出
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .alpha(brandAlpha)
                .padding(horizontal = TingSize.pageGutter + 4.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("TingSeek", fontSize = 42.sp, fontWeight = FontWeight.ExtraBold, color = Color.White, textAlign = TextAlign.Center)
            Text("深耕精听 求索真知", fontSize = TingFont.subhead, color = Color.White.copy(alpha = 0.92f), textAlign = TextAlign.Center)
        }

        // 白色卡片，顶部 28 圆角；上浮动效 = 位移 + 透明度
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .layout { measurable, constraints ->
                    val placeable = measurable.measure(constraints)
                    // The reported size is always the full measured size, so the slide never
                    // changes the layout of the parent or siblings; only placement and alpha move.
                    layout(placeable.width, placeable.height) {
                        val progress = sheetIn.value
                        // Offset is (1 - progress) × height: with height 600 px and progress 0.25
                        // the card sits 450 px low at alpha 0.25; at an overshoot of 1.02 it is 12
                        // px above its slot.
                        placeable.placeWithLayer(0, ((1f - progress) * placeable.height).roundToInt()) { alpha = progress }
                    }
                }
                .drawBehind {
                    // 弹簧回弹上冲时在卡片下方补同色底
                    drawRect(Ting.surface, topLeft = Offset(0f, size.height / 2f), size = size)
                }
                .background(Ting.surface, RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp))
                .windowInsetsPadding(WindowInsets.navigationBars)
                .padding(horizontal = TingSize.pageGutter + 4.dp)
                .padding(top = 20.dp, bottom = 16.dp),
        ) {
            AuthTabs(mode) {
                // 离开注册页时昵称框随之收起，焦点交还密码框
                if (it != "register" && nicknameFocused) passwordFocus.requestFocus()
                // Any tab selection clears the error banner, so a message from one mode does not
                // carry over to the other.
                mode = it; error = ""
            }

            Column(
                modifier = Modifier.padding(top = 20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The Next key on the account field always moves focus to the password field.
                TingField(
                    value = account,
                    onValueChange = { account = it },
                    placeholder = "手机号 / 邮箱",
                    icon = R.drawable.ic_person_line,
                    modifier = Modifier.fillMaxWidth(),
                    focusRequester = accountFocus,
                    imeAction = ImeAction.Next,
                    onImeAction = { passwordFocus.requestFocus() },
                )
                // In register mode the Next key goes to the nickname field; otherwise it skips
                // straight to the captcha field.
                TingField(
                    value = password,
                    onValueChange = { password = it },
                    placeholder = if (mode == "register") "设置密码（至少 8 位）" else "密码",
                    icon = R.drawable.ic_lock_line,
                    modifier = Modifier.fillMaxWidth(),
                    isPassword = true,
                    focusRequester = passwordFocus,
                    imeAction = ImeAction.Next,
                    onImeAction = { if (mode == "register") nicknameFocus.requestFocus() else captchaFocus.requestFocus() },
                )

                // The nickname value stays in state while the field is hidden, so switching back
                // to register restores what was typed.
                AnimatedVisibility(visible = mode == "register", enter = fadeIn() + expandVertically(), exit = fadeOut() + shrinkVertically()) {
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.fillMaxWidth()) {
                        TingField(
                            value = nickname,
                            onValueChange = { nickname = it },
                            placeholder = "昵称（必填，如「小王同学」）",
                            icon = R.drawable.ic_pencil_line,
                            modifier = Modifier.fillMaxWidth().onFocusChanged { nicknameFocused = it.isFocused },
                            focusRequester = nicknameFocus,
                            imeAction = ImeAction.Next,
                            onImeAction = { captchaFocus.requestFocus() },
                        )
                        Text(
                            "注册后账号无法修改昵称，请先设好。",
                            fontSize = 11.sp,
                            color = Ting.text3,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }

                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                    // The captcha field's Go key submits through captchaGo, the same path the
                    // button uses.
                    TingField(
                        value = captchaInput,
                        onValueChange = { captchaInput = it },
                        placeholder = "验证码",
                        icon = R.drawable.ic_shield_check,
                        modifier = Modifier.weight(1f),
                        focusRequester = captchaFocus,
                        imeAction = ImeAction.Go,
                        onImeAction = ::captchaGo,
                    )
                    Spacer(Modifier.width(10.dp))
                    // The fill is drawn before the clip and clickable comes after it, so the press
                    // ripple is confined to the rounded shape.
                    Box(
                        modifier = Modifier
                            .width(116.dp)
                            .height(TingSize.primaryTall)
                            .background(CAPTCHA_FILL, RoundedCornerShape(TingRadius.large))
                            .clip(RoundedCornerShape(TingRadius.large))
                            .clickable(onClickLabel = "换一张验证码", role = Role.Button, onClick = { loadCaptcha() }),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Three states in order: an image if one has loaded, else retry text after
                        // a failure, else a spinner while the first fetch runs.
                        if (captchaSvg.isNotEmpty()) {
                            CaptchaSvg(captchaSvg, Modifier.fillMaxSize())
                            Image(
                                painterResource(R.drawable.ic_refresh),
                                contentDescription = "换一张验证码",
                                modifier = Modifier.align(Alignment.BottomEnd).padding(6.dp).size(10.dp),
                                colorFilter = ColorFilter.tint(Color.White.copy(alpha = 0.7f)),
                            )
                        } else if (captchaFailed) {
                            Text("加载失败\n点击重试", fontSize = TingFont.footnote, color = Color.White.copy(alpha = 0.85f), textAlign = TextAlign.Center)
                        } else {
                            CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
                        }
                    }
                }
            }

            // The banner is composed only while error is non-empty; it is filled by loadCaptcha
            // failures, authNotice and submit's error callback.
            if (error.isNotEmpty()) {
                Row(
                    modifier = Modifier
                        .padding(top = 12.dp)
                        .fillMaxWidth()
                        .background(Ting.lowSoft, RoundedCornerShape(TingRadius.large))
                        .padding(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Image(painterResource(R.drawable.ic_alert_circle_fill), contentDescription = null, modifier = Modifier.padding(top = 2.dp).size(14.dp), colorFilter = ColorFilter.tint(Ting.low))
                    Text(error, fontSize = TingFont.footnote, color = Ting.low)
                }
            }

            // Primary action; clicks are disabled while loading, and the label below switches to a
            // spinner with progress text.
            Box(
                modifier = Modifier
                    .padding(top = 20.dp)
                    .fillMaxWidth()
                    .height(TingSize.primaryTall)
                    .background(Ting.primary, RoundedCornerShape(TingRadius.large))
                    .clickable(enabled = !loading, onClick = { captchaGo() }),
                contentAlignment = Alignment.Center,
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    if (loading) CircularProgressIndicator(modifier = Modifier.size(16.dp), color = Color.White, strokeWidth = 2.dp)
                    // Four labels come from loading × mode, for example loading in register mode
                    // shows the registering text beside the spinner.
                    Text(
                        if (loading) (if (mode == "register") "注册中…" else "登录中…") else if (mode == "register") "注册并开始" else "登录",
                        fontSize = TingFont.subhead,
                        fontWeight = FontWeight.SemiBold,
                        color = Color.White,
                    )
                }
            }

            // 底部法务链接：键盘弹出时淡出
            AnimatedVisibility(visible = !imeOpen, enter = fadeIn(tween(220)) + expandVertically(tween(220)), exit = fadeOut(tween(220)) + shrinkVertically(tween(220))) {
                // The footer is removed with a 220 ms fade and shrink while the keyboard is open,
                // freeing height for the form.
                AuthFooter(app, mode)
            }
        }
    }
}

/*
 * Builds the app's root Compose UI. It holds one AppState and picks a full screen from its route:
 * loading, sign-in, help, or a four-tab home. Sliding overlays for lessons, ear training, custom
 * lesson create and review, profile and help are stacked over the home screen. Callbacks flip a
 * boolean flag for each overlay. Each recomposition copies that flag into a
 * MutableTransitionState's target, and animation, touch blocking and id cleanup read the
 * transition state, not the flag. Side effects wire the session-expiry callback, the microphone
 * permission launcher, the consent store and the system bar icon colours. The update dialog,
 * consent sheet and toast host are composed last, so they draw above everything else.
 */
package com.talvitro.tingseek

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.windowInsetsBottomHeight
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.tappableElement
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import com.talvitro.tingseek.audio.MicPermission
import com.talvitro.tingseek.net.ApiClient
import com.talvitro.tingseek.store.AppState
import com.talvitro.tingseek.store.AppState.Route
import com.talvitro.tingseek.store.PrefsConsentStore
import com.talvitro.tingseek.ui.AuthScreen
import com.talvitro.tingseek.ui.BrandLoadingView
import com.talvitro.tingseek.ui.CustomLessonCreateScreen
import com.talvitro.tingseek.ui.CreationScreen
import com.talvitro.tingseek.ui.DataConsentSheet
import com.talvitro.tingseek.ui.EarTrainingScreen
import com.talvitro.tingseek.ui.HomeScreen
import com.talvitro.tingseek.ui.LessonScreen
import com.talvitro.tingseek.ui.MyScreen
import com.talvitro.tingseek.ui.HelpScreen
import com.talvitro.tingseek.ui.PlazaScreen
import com.talvitro.tingseek.ui.TabIcon
import com.talvitro.tingseek.ui.TabIconKind
import com.talvitro.tingseek.ui.ToastHost
import com.talvitro.tingseek.ui.WordBookScreen
import com.talvitro.tingseek.ui.theme.Ting
import com.talvitro.tingseek.ui.theme.TingFont
import com.talvitro.tingseek.ui.theme.pageBackground

/**
 * Shared by every overlay's enter and exit. The `{ it }` offset lambdas use the full width, so
 * overlays slide in from the right edge and leave to the right over 260 ms.
 */
private val OverlaySlideSpec = tween<IntOffset>(durationMillis = 260, easing = FastOutSlowInEasing)

@Composable
internal fun AppRoot() {
  // Every screen and callback receives this single instance; it lives as long as AppRoot stays in
  // composition.
  val app = remember { AppState() }
  // Every open-lesson callback sets this before setting showLesson. It is left in place while the
  // overlay slides out, so the leaving LessonScreen still has an id to render.
  var lessonId by remember { mutableStateOf<String?>(null) }
  // 课程覆盖层是否可见；退场动画结束后才清空 [lessonId]。
  var showLesson by remember { mutableStateOf(false) }
  // Unlike the create, review, profile and help targets, this target is not gated on onHome; the
  // onHome effect below resets it to false when the route leaves Home.
  var showEarTraining by remember { mutableStateOf(false) }

  // 新建自定义课程覆盖层是否可见。
  var showCreate by remember { mutableStateOf(false) }

  // 从创作页打开已有自定义课程的覆盖层
  var reviewLessonId by remember { mutableStateOf<String?>(null) }
  // Drives the review overlay, while reviewLessonId stays set until the exit slide finishes,
  // mirroring the lesson overlay.
  var reviewVisible by remember { mutableStateOf(false) }

  // 首页底部 4 个导航 Tab（推荐/精选/生词本/创作）
  var tab by remember { mutableStateOf(0) }
  // The profile and help flags only reach their transitions while on Home. Nothing here clears
  // them on leaving Home, so a flag left true shows its overlay again when the route returns to
  // Home.
  var showMy by remember { mutableStateOf(false) }
  // Same rule as showMy. Both pages can be open at once, with help composed above profile.
  var showHelp by remember { mutableStateOf(false) }

  // 用 MutableTransitionState 区分目标可见性与当前动画状态；目标 = showXxx && onHome。
  val onHome = app.route == Route.Home
  // Remembered so animation progress survives recomposition; AnimatedVisibility animates from
  // currentState toward whatever targetState is set during composition.
  val myTs = remember { MutableTransitionState(false) }
  val helpTs = remember { MutableTransitionState(false) }
  // Setting targetState during composition is what starts the slide. For example, leaving Home
  // makes the target false, and the profile page slides out even though showMy stays true.
  myTs.targetState = onHome && showMy
  helpTs.targetState = onHome && showHelp
  // 我的/帮助页完全展开后不再绘制首页内容。
  val dimHome = (myTs.isIdle && myTs.currentState) || (helpTs.isIdle && helpTs.currentState)
  // 我的/帮助页正在显示或处于动画中。
  val overlayActive = myTs.currentState || myTs.targetState || helpTs.currentState || helpTs.targetState

  // 课程覆盖层退场结束后清空 lessonId。
  val lessonTs = remember { MutableTransitionState(false) }
  lessonTs.targetState = showLesson
  // True from the moment showLesson turns on until the exit slide ends. After onClose, the target
  // is false but currentState stays true for about 260 ms, so the touch blocker and the
  // back-swallowing handler outlast the flag.
  val lessonActive = lessonTs.currentState || lessonTs.targetState
  // Keyed on isIdle and currentState, so the effect reruns whenever the animation settles. The id
  // is cleared only once the overlay is idle and hidden. The first run clears an already-null id.
  LaunchedEffect(lessonTs.isIdle, lessonTs.currentState) {
    if (lessonTs.isIdle && !lessonTs.currentState) lessonId = null
  }

  val earTs = remember { MutableTransitionState(false) }
  earTs.targetState = showEarTraining
  val earActive = earTs.currentState || earTs.targetState

  val createTs = remember { MutableTransitionState(false) }
  // Creation only opens from the creation tab on Home, and the target drops as soon as the route
  // leaves Home.
  createTs.targetState = onHome && showCreate
  val createActive = createTs.currentState || createTs.targetState

  // 覆盖层退场结束后清空 reviewLessonId。
  val reviewTs = remember { MutableTransitionState(false) }
  // Gated on onHome like create. The id cleanup below waits for the hidden idle state, exactly as
  // for lessons.
  reviewTs.targetState = onHome && reviewVisible
  LaunchedEffect(reviewTs.isIdle, reviewTs.currentState) {
    if (reviewTs.isIdle && !reviewTs.currentState) reviewLessonId = null
  }
  val reviewActive = reviewTs.currentState || reviewTs.targetState

  // Reruns on every change of onHome. Leaving Home resets the create, ear-training and review
  // flags. showLesson, showMy and showHelp are not changed here.
  LaunchedEffect(onHome) {
    if (!onHome) {
      showCreate = false
      showEarTraining = false
      reviewVisible = false
    }
  }

  val ctx = LocalContext.current
  // 首次组合时为同意状态绑定本地存储。
  remember {
    // remember without keys runs this block only on the first composition, so the consent store is
    // attached once. The `true` is just the remembered value.
    app.consent.attach(PrefsConsentStore(ctx))
    true
  }

  // 会话失效时交给 AppState 处理。
  DisposableEffect(app) {
    // onUnauthorized is a single global callback, so a later composition of AppRoot would replace
    // it. Clearing it on dispose stops a discarded AppState from receiving calls.
    ApiClient.onUnauthorized = { app.handleUnauthorizedSession() }
    onDispose { ApiClient.onUnauthorized = null }
  }

  val density = LocalDensity.current
  // 仅当底部存在可点按的导航栏时才为其留出空间。
  val tappableBottom = WindowInsets.tappableElement.getBottom(density) > 0

  // 启动时用当前构建号初始化应用状态。
  LaunchedEffect(Unit) { app.bootstrap(ApiClient.buildCode) }

  // 麦克风权限请求交给 MicPermission，由其在需要时发起。
  val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
    // Forwards the granted or denied result to MicPermission, which decides what to do with it.
    MicPermission.onResult(it)
  }
  // Keyed on the context and launcher, so a new pairing rebinds. Binding happens only when the
  // context is an Activity, and the same activity is unbound on dispose.
  DisposableEffect(ctx, launcher) {
    val activity = ctx as? Activity
    activity?.let { act ->
      MicPermission.bind(act) { launcher.launch(Manifest.permission.RECORD_AUDIO) }
    }
    onDispose { activity?.let { MicPermission.unbind(it) } }
  }

  val loading = app.route == Route.Loading
  val auth = app.route == Route.Auth
  // Loading and sign-in draw the brand gradient behind the system bars, so light bar appearance is
  // turned off there. Other routes use light bars.
  val immersive = loading || auth
  SideEffect {
    // SideEffect runs after every successful composition, so bar appearance follows the route.
    // Without an Activity window nothing is changed.
    val window = (ctx as? Activity)?.window ?: return@SideEffect
    val controller = WindowCompat.getInsetsController(window, window.decorView)
    controller.isAppearanceLightStatusBars = !immersive
    controller.isAppearanceLightNavigationBars = !immersive
  }
  val rootModifier = if (loading || auth) {
    Modifier.fillMaxSize().background(Ting.brandGradient)
  } else {
    Modifier.fillMaxSize().pageBackground()
  }

  Box(modifier = rootModifier) {
    // Fills the navigation bar area only when a tappable bottom inset exists, meaning button
    // navigation. Loading uses the deep brand colour, and sign-in gets no fill.
    if (tappableBottom && !auth) {
      // 为导航栏区域铺底色。
      Box(
        Modifier
          .align(Alignment.BottomCenter)
          .fillMaxWidth()
          .windowInsetsBottomHeight(WindowInsets.navigationBars)
          .background(if (loading) Ting.brandDeep else Ting.surface),
      )
    }
    // Sign-in draws edge to edge with no bar padding. Other routes pad for the status bar, and pad
    // for the navigation bar only when it is tappable.
    Box(
      Modifier
        .fillMaxSize()
        .then(if (!auth) Modifier.statusBarsPadding() else Modifier)
        .then(if (tappableBottom && !auth) Modifier.navigationBarsPadding() else Modifier),
    ) {
      when (app.route) {
        Route.Loading -> BrandLoadingView(Modifier.align(Alignment.Center).fillMaxWidth())
        Route.Auth -> AuthScreen(app)
        Route.Help -> {
          // 账号过期时返回即退出登录，否则回到首页。
          BackHandler { if (app.accountExpired) app.logout() else app.route = Route.Home }
          // The on-screen back always returns Home, while expiredMode passes accountExpired
          // through to the screen.
          HelpScreen(app, expiredMode = app.accountExpired, onBack = { app.route = Route.Home })
        }
        Route.Home -> {
          // Skips only drawing once a profile or help page covers the screen. The home content
          // stays composed and keeps its state.
          val dimMod = Modifier.fillMaxSize().drawWithContent {
            if (!dimHome) drawContent()
          }
          // 内容区占满剩余高度，底部导航栏在其下方。
          Column(dimMod, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // weight(1f) gives the tab content all height left over after the bottom bar.
            Box(modifier = Modifier.weight(1f)) {
              // Tab index maps to screens in the same order as the labels list below: 0, 1 and 2
              // are explicit, and 3 or any other value shows creation.
              when (tab) {
                0 -> HomeScreen(
                  app,
                  onOpenLesson = { lessonId = it; showLesson = true },
                  onOpenEarTraining = { showEarTraining = true },
                  onOpenMy = { showMy = true },
                  onOpenHelp = { showHelp = true },
                )
                1 -> PlazaScreen(app, onLesson = { lessonId = it; showLesson = true })
                // Closing the word book returns to the first tab.
                2 -> WordBookScreen(onClose = { tab = 0 })
                else -> CreationScreen(
                  app,
                  onLesson = { lessonId = it; showLesson = true },
                  onCreate = { showCreate = true },
                  onReview = { reviewLessonId = it; reviewVisible = true },
                )
              }
            }
            // 底部导航栏：顶部分隔线 + 4 个 Tab。
            Column(
              Modifier.fillMaxWidth().background(Ting.surface),
              verticalArrangement = Arrangement.Top,
              horizontalAlignment = Alignment.Start,
            ) {
              Box(Modifier.fillMaxWidth().height(1.dp).background(Ting.hairline))
              Row(
                Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 4.dp).padding(top = 4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
              ) {
                // The position in this list is the tab index used by `when (tab)` above, so
                // reordering here changes which screen each tab opens.
                listOf("推荐" to TabIconKind.Home, "精选" to TabIconKind.Star, "生词本" to TabIconKind.Book, "创作" to TabIconKind.Create).forEachIndexed { i, (label, kind) ->
                  val c = if (tab == i) Ting.primaryInk else Ting.text3
                  // Each tab is 56 dp tall with equal weight, and tapping anywhere in the column
                  // selects it.
                  Column(
                    Modifier.weight(1f).height(56.dp).clickable { tab = i },
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                  ) {
                    TabIcon(kind, color = c)
                    Text(label, color = c, fontSize = TingFont.micro, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 4.dp))
                  }
                }
              }
            }
          }
        }
      }

      // 有覆盖层显示或处于动画中时，拦截首页的触摸事件。
      if (app.route == Route.Home &&
        (lessonActive || earActive || createActive || reviewActive || overlayActive)
      ) {
        // Composed above the home content, this full-size box takes pointer input in its bounds.
        // The loop only awaits events and never returns while the box is present.
        Box(Modifier.fillMaxSize().pointerInput(Unit) {
          awaitPointerEventScope { while (true) awaitPointerEvent() }
        })
      }

      // 课程覆盖层期间屏蔽系统返回。
      if (lessonActive) BackHandler { }
      // With a null id the overlay renders nothing. key(id) gives each lesson a fresh LessonScreen
      // state instead of reusing the previous one.
      AnimatedVisibility(
        visibleState = lessonTs,
        enter = slideInHorizontally(OverlaySlideSpec) { it },
        exit = slideOutHorizontally(OverlaySlideSpec) { it },
      ) { lessonId?.let { id -> key(id) { LessonScreen(app, id, onClose = { showLesson = false }) } } }

      // 听力训练覆盖层
      AnimatedVisibility(
        visibleState = earTs,
        enter = slideInHorizontally(OverlaySlideSpec) { it },
        exit = slideOutHorizontally(OverlaySlideSpec) { it },
      ) { EarTrainingScreen(app, onClose = { showEarTraining = false }) }

      // 新建自定义课程覆盖层
      AnimatedVisibility(
        visibleState = createTs,
        enter = slideInHorizontally(OverlaySlideSpec) { it },
        exit = slideOutHorizontally(OverlaySlideSpec) { it },
      ) { CustomLessonCreateScreen(app, onDone = { showCreate = false; app.loadCustomLessons(force = true) }) }

      // 从创作页打开的已有自定义课程覆盖层
      AnimatedVisibility(
        visibleState = reviewTs,
        enter = slideInHorizontally(OverlaySlideSpec) { it },
        exit = slideOutHorizontally(OverlaySlideSpec) { it },
      ) {
        reviewLessonId?.let { lid ->
          key(lid) {
            // Finishing hides the overlay and forces a reload of custom lessons, so the creation
            // tab reflects the edits.
            CustomLessonCreateScreen(app, lid, onDone = { reviewVisible = false; app.loadCustomLessons(force = true) })
          }
        }
      }

      // 我的页与帮助页覆盖层，系统返回时关闭。
      if (onHome && showMy) BackHandler { showMy = false }
      // When both pages are open, the later-composed help handler is the one system back reaches
      // first.
      if (onHome && showHelp) BackHandler { showHelp = false }
      AnimatedVisibility(
        visibleState = myTs,
        enter = slideInHorizontally(OverlaySlideSpec) { it },
        exit = slideOutHorizontally(OverlaySlideSpec) { it },
      ) { MyScreen(app, onBack = { showMy = false }) }

      // This overlay always uses non-expired mode; the expired flow goes through the Help route
      // instead.
      AnimatedVisibility(
        visibleState = helpTs,
        enter = slideInHorizontally(OverlaySlideSpec) { it },
        exit = slideOutHorizontally(OverlaySlideSpec) { it },
      ) { HelpScreen(app, expiredMode = false, onBack = { showHelp = false }) }
    }

    // 发现新版本时弹窗；强制更新时不可关闭。
    val up = app.updateInfo
    if (up != null) {
      // A null force flag counts as optional.
      val force = up.force == true
      // When forced, outside taps are ignored, there is no dismiss button, and tapping update
      // opens the link but leaves the dialog up.
      AlertDialog(
        onDismissRequest = { if (!force) app.updateInfo = null },
        title = { Text("发现新版本 ${up.latestVersion ?: ""}") },
        text = { Text(up.notes ?: "有新版本可用，建议升级。") },
        confirmButton = {
          TextButton(onClick = {
            up.url?.let { openUrl(ctx, it) }
            if (!force) app.updateInfo = null
          }) { Text("更新") }
        },
        dismissButton = if (!force) {
          {
            // Clears updateInfo, which removes the dialog on the next composition.
            TextButton(onClick = { app.updateInfo = null }) { Text("稍后") }
          }
        } else null,
      )
    }

    // 需要时展示数据授权弹窗。
    app.consent.presenting?.let { DataConsentSheet(it, app) }

    // Toast 放在最上层。
    ToastHost()
  }
}

/**
 * Opens the link in a new task. runCatching swallows any failure to start the activity, such as no
 * app handling the URL, so the tap then does nothing.
 */
private fun openUrl(ctx: Context, url: String) {
  runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}

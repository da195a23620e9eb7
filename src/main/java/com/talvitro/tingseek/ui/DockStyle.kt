package com.talvitro.tingseek.ui

/** 底部导航栏按钮的四种视觉状态。 */
enum class DockStyle { Normal, Primary, Next, Rec }

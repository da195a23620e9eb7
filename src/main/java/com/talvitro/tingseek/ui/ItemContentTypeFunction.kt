package com.talvitro.tingseek.ui

/** 列表项内容类型：始终为 null */
class ItemContentTypeFunction<T>(private val items: List<T>) : (Int) -> Any? { override fun invoke(i: Int): Any? { items[i]; return null } }

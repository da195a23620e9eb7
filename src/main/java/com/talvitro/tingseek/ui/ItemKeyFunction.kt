package com.talvitro.tingseek.ui

/** 按索引取列表项的 key */
class ItemKeyFunction<T>(private val key: (Int, T) -> Any, private val items: List<T>) : (Int) -> Any { override fun invoke(i: Int): Any = key(i, items[i]) }

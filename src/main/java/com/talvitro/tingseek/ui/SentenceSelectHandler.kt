package com.talvitro.tingseek.ui

/** 选中句子（忽略两个字符串参数） */
class SentenceSelectHandler(private val model: EarTrainingModel, private val i: Int) : (String, String) -> Unit { override fun invoke(unusedFirst: String, unusedSecond: String) { model.selectSentence(i) } }

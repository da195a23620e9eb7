package com.talvitro.tingseek.ui

/** 选中句子（无参） */
class SentenceSelectCallback(private val model: EarTrainingModel, private val i: Int) : () -> Unit { override fun invoke() { model.selectSentence(i) } }

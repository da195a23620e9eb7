package com.talvitro.tingseek.store

/** What a recording was made of; [comp] names it. */
sealed class RecKind(val comp: String) {
    object Baseline : RecKind("baseline")
    object Full : RecKind("full")
    class Sentence(idx: Int) : RecKind(idx.toString())
}

/*
 * Holds the inner scores of an assessment result; asResponse turns them into a finished
 * AssessResponse, always marked cached and not a new high score, with null words becoming an empty
 * list.
 */
package com.talvitro.tingseek.net

/** result 内层对象 */
data class AssessCore(
    val overall: Int,
    val accuracy: Int,
    val fluency: Int,
    val integrity: Int,
    val standard: Int,
    val words: List<AssessWord>?,
    val audioHash: String?,
) {
    /**
     * Returns a copy with the hash set, so this instance keeps its old value.
     */
    fun withHash(audioHash: String) = copy(audioHash = audioHash)

    /** 应用 result，构造一个完成态的 AssessResponse */
    fun asResponse(remainingToday: Int?, dailyQuota: Int?) = AssessResponse(
        overall = overall,
        accuracy = accuracy,
        fluency = fluency,
        integrity = integrity,
        standard = standard,
        words = words ?: emptyList(),
        cached = true,
        isNewHighScore = false,
        remainingToday = remainingToday,
        dailyQuota = dailyQuota
    )
}

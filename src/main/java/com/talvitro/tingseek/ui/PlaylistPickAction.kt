/*
 * Binds one playlist index to the pick callback, so each call reports that index.
 */
package com.talvitro.tingseek.ui

internal class PlaylistPickAction(
    val onPick: (Int) -> Unit,
    val index: Int,
) : () -> Unit {
    override fun invoke() = onPick(index)
}

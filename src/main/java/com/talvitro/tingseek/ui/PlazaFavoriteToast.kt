/*
 * Callback run after a favorite toggle that shows a toast. On success the text depends on whether
 * a favorite was added or removed, and on failure it asks the user to retry.
 */
package com.talvitro.tingseek.ui

internal class PlazaFavoriteToast(
    private val adding: Boolean
) : Function1<Boolean, Unit> {

    override fun invoke(success: Boolean) {
        Toaster.show(msg = if (success) {
            if (adding) "已加入收藏" else "已取消收藏"
        } else {
            "操作失败，请重试"
        })
    }
}

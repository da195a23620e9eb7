/*
 * Content-type function for plaza items that returns null for any item.
 */
package com.talvitro.tingseek.ui

object PlazaDefaultContentType : Function1<Any?, Nothing?> {

    override fun invoke(item: Any?): Nothing? = null
}

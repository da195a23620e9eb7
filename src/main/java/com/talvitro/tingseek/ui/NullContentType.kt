/*
 * Being an object, one shared instance serves every caller and ignores its argument.
 */
package com.talvitro.tingseek.ui

/** 列表项默认 contentType：始终为 null。 */
object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}

/*
 * Keyed yes/no storage for which consents the user has granted.
 */
package com.talvitro.tingseek.store

// 授权决策存储：按键记录用户是否已同意某项授权。
interface ConsentStore {
    fun isGranted(key: String): Boolean
    fun grant(key: String)
}

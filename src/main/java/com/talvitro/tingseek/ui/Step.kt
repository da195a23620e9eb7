/*
 * Holds an integer icon value together with a title and body text.
 */
package com.talvitro.tingseek.ui

internal data class Step(val icon: Int, val title: String, val body: String)

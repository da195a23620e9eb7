/*
 * Names four tab icon kinds as a fixed set of values.
 */
package com.talvitro.tingseek.ui

enum class TabIconKind { Home, Create, Star, Book }

package com.talvitro.tingseek.store

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * First-use disclosure for capabilities that send data off-device, persisted in the
 * [ConsentStore]. Callers that would move data off the device run their action through
 * [require]: already-granted consents invoke it immediately, otherwise the matching
 * [presenting] dialog appears and [accept] both records the grant and then dispatches
 * the action.
 */
class DataConsent(private var store: ConsentStore? = null) {

    /** Which consent the UI should currently be showing, or null when no dialog is up. */
    var presenting by mutableStateOf<Kind?>(null)
        private set

    private var pending: (() -> Unit)? = null

    /** Late-bind the store. */
    fun attach(store: ConsentStore) {
        this.store = store
    }

    fun isGranted(kind: Kind): Boolean = store?.isGranted(kind.key) == true

    /** Run [action] now if already consented; otherwise gate it behind the dialog. */
    fun require(kind: Kind, action: () -> Unit) {
        if (isGranted(kind)) {
            action()
        } else {
            pending = action
            presenting = kind
        }
    }

    /** The user accepted: record the consent and run the deferred action. */
    fun accept(kind: Kind) {
        store?.grant(kind.key)
        val action = pending
        pending = null
        presenting = null
        action?.invoke()
    }

    /** The user declined — dismiss without doing anything. */
    fun decline() {
        pending = null
        presenting = null
    }

    enum class Kind(val key: String) {
        VOICE("consent.voice.v1"),
        AI_TEXT("consent.aiText.v1"),
    }
}

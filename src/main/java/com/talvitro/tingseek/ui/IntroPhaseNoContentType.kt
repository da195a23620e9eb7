package com.talvitro.tingseek.ui

/** Default content type of the intro list: null for every sentence. */
private object IntroPhaseNoContentType : (com.talvitro.tingseek.net.Sentence) -> Any? {
    /**
     * Every sentence gets the same null content type.
     */
    override fun invoke(sentence: com.talvitro.tingseek.net.Sentence): Any? = null
}

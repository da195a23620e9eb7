/*
 * Tests the on-device stores under Robolectric. It covers the assessment cache keyed by user,
 * lesson, index and audio hash, the recording file store, WAV PCM checks and hashing, legal URL
 * parsing, and the consent gate. The init() method binds both stores to the application context
 * before each test. The tests then work with real files in that context's cache and storage
 * directories.
 */
package com.talvitro.tingseek.store

import com.talvitro.tingseek.audio.WavPcm
import com.talvitro.tingseek.net.AssessCore
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StoresTest {
    /**
     * This is a getter, so each use asks Robolectric for the current application instead of
     * keeping one from construction time.
     */
    private val ctx get() = RuntimeEnvironment.getApplication()

    @Before fun init() {
        AssessCacheStore.init(ctx)
        RecordingStore.init(ctx)
    }

    @Test fun assessCacheMatchesHashAndGoesStaleWithANewerRecording() {
        // Only the first value, read back later as overall, and the hash "h1" are checked here;
        // the hash is what later loads must match.
        val core = AssessCore(80, 81, 82, 83, 84, emptyList(), "h1")
        // The index is part of the key: the entry is saved under -1, and loadLatest at index 0
        // returns nothing.
        AssessCacheStore.save(core, "u1", "L1", -1)
        // load returns the entry only when the hash argument equals the saved hash: "h1" gives
        // overall 80, while "h2" gives null.
        assertEquals(80, AssessCacheStore.load("u1", "L1", -1, "h1")?.overall)
        assertNull(AssessCacheStore.load("u1", "L1", -1, "h2"))
        // loadLatest takes no hash and returns the saved entry with whatever hash it holds.
        assertEquals("h1", AssessCacheStore.loadLatest("u1", "L1", -1)?.audioHash)
        assertNull(AssessCacheStore.loadLatest("u1", "L1", 0))

        val rec = File(ctx.cacheDir, "rec.wav").apply { writeText("x") }
        // savedAt is non-null after a save, and the recording's modification time is placed 5,000
        // ms on either side of it.
        val savedAt = AssessCacheStore.savedAt("u1", "L1", -1)!!
        rec.setLastModified(savedAt - 5_000)
        // A recording older than the cached result keeps it current, and a newer one makes it
        // stale.
        assertFalse(AssessCacheStore.isStale("u1", "L1", -1, rec))
        rec.setLastModified(savedAt + 5_000)
        assertTrue(AssessCacheStore.isStale("u1", "L1", -1, rec))
        // At index 3 there is no entry, and isStale reports false rather than true.
        assertFalse(AssessCacheStore.isStale("u1", "L1", 3, rec))
    }

    @Test fun recordingStorePrefersWavAndSavesByMove() {
        // The ids contain ':' and '/' and still yield a usable path whose name ends in .wav, since
        // the .m4a sibling is built by swapping that suffix.
        val wav = RecordingStore.file("u:2", "L/1", RecKind.Full)
        val m4a = File(wav.parentFile, wav.name.removeSuffix(".wav") + ".m4a").apply { writeText("old") }
        // With only the .m4a on disk, existing falls back to it.
        assertEquals(m4a, RecordingStore.existing("u:2", "L/1", RecKind.Full))

        val temp = File(ctx.cacheDir, "take.wav").apply { writeText("new") }
        // save moves the take: the temp file is gone afterwards, and the .wav, now holding "new",
        // is preferred over the older .m4a.
        val saved = RecordingStore.save(temp, "u:2", "L/1", RecKind.Full)
        assertEquals(wav, saved)
        assertFalse(temp.exists())
        assertEquals(wav, RecordingStore.existing("u:2", "L/1", RecKind.Full))
        assertEquals("new", wav.readText())

        // After this call neither extension is found for that user.
        RecordingStore.deleteAllForUser("u:2")
        assertNull(RecordingStore.existing("u:2", "L/1", RecKind.Full))
    }

    @Test fun wavPcmAcceptsOnly16kHz16BitWithAtLeast300ms() {
        // This is 16,000 bytes, which the note counts as 0.5 s: 16 kHz times 2-byte samples is
        // 32,000 bytes per second.
        val pcm = ByteArray(16_000 * 2 / 2) { (it % 7).toByte() } // 0.5 s
        val ok = File(ctx.cacheDir, "a.wav").also { WavPcm.writeWav(pcm, it) }
        assertTrue(pcm.contentEquals(WavPcm.pcmData(ok)))
        assertNotNull(WavPcm.base64Pcm(ok))

        // 9,000 bytes is about 0.28 s at 32,000 bytes per second, which is under the 300 ms floor,
        // so pcmData returns null.
        val short = File(ctx.cacheDir, "b.wav").also { WavPcm.writeWav(ByteArray(9_000), it) }
        assertNull(WavPcm.pcmData(short))
        // writeWav takes an optional rate, and a 44,100 Hz header is refused.
        val wrongRate = File(ctx.cacheDir, "c.wav").also { WavPcm.writeWav(pcm, it, 44_100) }
        assertNull(WavPcm.pcmData(wrongRate))
        // These are the same bytes that were accepted as a.wav; only the .m4a name differs, and
        // pcmData refuses them.
        val notWav = File(ctx.cacheDir, "d.m4a").also { ok.copyTo(it, overwrite = true) }
        assertNull(WavPcm.pcmData(notWav))
        // The 64 hex characters make up a 32-byte SHA-256 digest.
        assertEquals(64, WavPcm.sha256Hex("abc").length)
    }

    @Test fun legalUrlKeepsOnlyHttpUrlsWithAHost() {
        // parse trims surrounding whitespace before checking the scheme and host.
        assertEquals("https://a.example/terms", LegalUrl.parse("  https://a.example/terms "))
        assertEquals("http://a.example", LegalUrl.parse("http://a.example"))
        assertNull(LegalUrl.parse("ftp://a.example/x"))
        assertNull(LegalUrl.parse("not a url"))
        // A scheme with no host is rejected, and null input also gives null.
        assertNull(LegalUrl.parse("http://"))
        assertNull(LegalUrl.parse(null))
    }

    @Test fun consentGatesTheActionUntilAcceptedAndRemembersIt() {
        // The consent is built over a PrefsConsentStore on the application context, so a grant
        // outlives this DataConsent instance.
        val consent = DataConsent(PrefsConsentStore(ctx))
        var runs = 0
        // require holds the action while the kind is ungranted and sets presenting to that kind.
        // decline then drops the held action and clears presenting.
        consent.require(DataConsent.Kind.VOICE) { runs++ }
        assertEquals(0, runs)
        assertEquals(DataConsent.Kind.VOICE, consent.presenting)
        consent.decline()
        assertNull(consent.presenting)

        // accept runs the held action once, so runs goes from 0 to 1.
        consent.require(DataConsent.Kind.VOICE) { runs++ }
        consent.accept(DataConsent.Kind.VOICE)
        assertEquals(1, runs)

        // A DataConsent given its store through attach sees the earlier grant and runs the action
        // at once, bringing runs to 2.
        val later = DataConsent().apply { attach(PrefsConsentStore(ctx)) }
        later.require(DataConsent.Kind.VOICE) { runs++ }
        assertEquals(2, runs)
        // Grants are per kind, so accepting VOICE leaves AI_TEXT ungranted.
        assertFalse(later.isGranted(DataConsent.Kind.AI_TEXT))
    }
}

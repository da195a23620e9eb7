/*
 * Hosts a media session whose ExoPlayer resolves every data request through
 * MediaCache.playbackUrl, so clips already on disk play from a local file and other clips stream
 * while a background download starts. onCreate has to initialise MediaCache before the player
 * exists, because the resolver calls into it. onDestroy releases the player and then its session.
 */
package com.talvitro.tingseek.audio

import android.net.Uri
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.ResolvingDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

class EarTrainingPlaybackService : MediaSessionService() {

    private var mediaSession: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        // MediaCache keeps its directory and preferences in lateinit fields, so this call must
        // come before any URI is resolved.
        MediaCache.init(this)

        val upstream = DefaultDataSource.Factory(this)
        // Runs each time a data spec is opened and swaps only the URI, keeping position and
        // length.
        val dataSourceFactory = ResolvingDataSource.Factory(upstream) { dataSpec: DataSpec ->
            val redirected = MediaCache.playbackUrl(dataSpec.uri.toString())
            dataSpec.withUri(Uri.parse(redirected))
        }
        val player = ExoPlayer.Builder(this)
            .setMediaSourceFactory(DefaultMediaSourceFactory(dataSourceFactory))
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
                    .setUsage(C.USAGE_MEDIA)
                    .build(),
                true,
            )
            .build()
        mediaSession = MediaSession.Builder(this, player).build()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = mediaSession

    override fun onDestroy() {
        // The player is released before the session that wraps it.
        mediaSession?.run {
            player.release()
            release()
        }
        mediaSession = null
        super.onDestroy()
    }
}

package com.ellatix.fqmusic.player

import android.media.AudioTrack
import android.os.SystemClock
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

/**
 * The device's speaker, the host's part: Robolectric's AudioTrack counts every written frame as
 * played at once, so a song would end as soon as it is written. Here the playback head moves on
 * with the clock while the track plays, as a speaker plays audio out in time.
 */
@Implements(AudioTrack::class)
class ShadowSpeaker : ShadowAudioTrack() {
    @RealObject
    private lateinit var track: AudioTrack
    private var playedMs = 0L
    private var lastLook = -1L

    @Implementation
    override fun play() {
        super.play()
        lastLook = SystemClock.uptimeMillis()
    }

    @Implementation
    override fun getPlaybackHeadPosition(): Int {
        val now = SystemClock.uptimeMillis()
        if (track.playState == AudioTrack.PLAYSTATE_PLAYING && lastLook >= 0) playedMs += now - lastLook
        lastLook = now
        return minOf(super.getPlaybackHeadPosition().toLong(), playedMs * track.sampleRate / 1000).toInt()
    }

    @Implementation
    override fun flush() {
        super.flush()
        playedMs = 0
    }
}

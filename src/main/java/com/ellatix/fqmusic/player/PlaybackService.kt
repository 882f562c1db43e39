/*
 * Hosts one ExoPlayer inside a Media3 MediaSession so that external controllers and the system
 * media UI can drive playback from a service. onCreate builds the player, wraps it in the session
 * with a connection callback and a tap-through intent to MainActivity, then starts a coroutine
 * loop that stops the service after a sustained idle spell. mediaSession is the shared state:
 * onGetSession hands it out, the idle loop and onTaskRemoved read its player, and onDestroy
 * releases the player, then the session, and nulls the field.
 */
package com.ellatix.fqmusic.player

import android.app.PendingIntent
import android.content.Intent
import android.util.Log
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.ellatix.fqmusic.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

@UnstableApi
class PlaybackService : MediaSessionService() {
    companion object {
        const val ACTION_START_SERVICE = "com.ellatix.fqmusic.action.START_SERVICE"
        const val ACTION_STOP_SERVICE = "com.ellatix.fqmusic.action.STOP_SERVICE"
    }

    private var mediaSession: MediaSession? = null
    /**
     * SupervisorJob stops one failing child from cancelling the scope, and the Main dispatcher
     * keeps the idle loop's player reads on the thread the player was built on in onCreate.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var idleJob: Job? = null
    /**
     * Combined with the 30-second poll, the service stops between 5 and about 5.5 minutes after
     * the player first becomes idle.
     */
    private val IDLE_TIMEOUT_MS = 5 * 60 * 1000L // 5 minutes

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "PlaybackService onCreate")
        
        // Create the player
        val player = createOptimizedPlayer()
        
        // Create the media session
        mediaSession = MediaSession.Builder(this, player)
            .setId("FQMusicPlaybackSession")
            .setCallback(OptimizedMediaSessionCallback())
            .setSessionActivity(createSessionActivityPendingIntent())
            .build()
        
        Log.d(TAG, "MediaSession created")
        
        // Start idle detection
        startIdleDetection()
    }

    private fun createSessionActivityPendingIntent(): PendingIntent {
        val intent = Intent(this, MainActivity::class.java).apply {
            // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of
            // stacking a new instance.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("from_media_control", true)
        }
        // Request code 0 with FLAG_UPDATE_CURRENT makes repeated calls reuse one PendingIntent and
        // refresh its extras.
        return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    private fun createOptimizedPlayer(): ExoPlayer {
        // Passing true for audio focus lets the player pause or duck for other apps, and the noisy
        // flag pauses playback when the output is unplugged.
        return ExoPlayer.Builder(this)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .setUsage(C.USAGE_MEDIA)
                    .build(),
                /* handleAudioFocus = */ true
            )
            .setHandleAudioBecomingNoisy(true)
            .setSeekBackIncrementMs(5000L)
            .setSeekForwardIncrementMs(5000L)
            .build()
    }

    private fun startIdleDetection() {
        // Cancelling any earlier loop keeps exactly one idle watcher running if this is called
        // again.
        idleJob?.cancel()
        idleJob = serviceScope.launch {
            while (isActive) {
                delay(30_000) // Check every 30 seconds
                
                val session = mediaSession
                if (session == null) {
                    stopSelf()
                    break
                }
                
                val player = session.player
                // Idle needs both a paused player and an empty queue, so a paused player with
                // items loaded keeps the service alive indefinitely.
                val isIdle = !player.isPlaying && player.mediaItemCount == 0
                
                if (isIdle) {
                    Log.d(TAG, "Service idle, scheduling stop")
                    delay(IDLE_TIMEOUT_MS)
                    
                    // Double-check idle state
                    val currentPlayer = mediaSession?.player
                    // If anything was queued or started during the wait, the loop falls back to
                    // 30-second polling and a new idle spell needs the full timeout again; a null
                    // session here gives false, and the next pass stops the service.
                    val stillIdle = currentPlayer != null &&
                                   !currentPlayer.isPlaying &&
                                   currentPlayer.mediaItemCount == 0
                    
                    if (stillIdle) {
                        Log.d(TAG, "Stopping idle service")
                        stopSelf()
                        break
                    }
                }
            }
        }
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? {
        Log.d(TAG, "onGetSession from: ${controllerInfo.packageName}")
        // Every controller gets the same session; the value is null only after onDestroy.
        return mediaSession
    }

    override fun onDestroy() {
        Log.d(TAG, "PlaybackService onDestroy")
        
        // Cancel idle detection
        idleJob?.cancel()
        // Cancelling the scope before releasing means the idle loop can no longer read a released
        // player.
        serviceScope.cancel()
        
        // Release media session
        mediaSession?.run {
            // The player is released separately before the session is released.
            player.release()
            release()
            mediaSession = null
        }
        
        super.onDestroy()
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        Log.d(TAG, "onTaskRemoved")
        
        val session = mediaSession
        if (session != null) {
            val player = session.player
            // Swiping the task away keeps the service only while playback is meant to continue and
            // has not ended; paused or finished playback stops it.
            if (player.playWhenReady && player.playbackState != Player.STATE_ENDED) {
                // Continue playback
                Log.d(TAG, "Playback ongoing, continuing service")
            } else {
                Log.d(TAG, "Playback not ongoing, stopping service")
                stopSelf()
            }
        } else {
            super.onTaskRemoved(rootIntent)
        }
    }

    private inner class OptimizedMediaSessionCallback : MediaSession.Callback {
        override fun onPlaybackResumption(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo
        ): ListenableFuture<MediaSession.MediaItemsWithStartPosition> {
            Log.d(TAG, "onPlaybackResumption")
            
            // Resumption answers with what the live player already holds, its full item list,
            // current index and position, so an empty player resumes with an empty list.
            return Futures.immediateFuture(
                MediaSession.MediaItemsWithStartPosition(
                    (0 until mediaSession.player.mediaItemCount).map { 
                        mediaSession.player.getMediaItemAt(it) 
                    },
                    mediaSession.player.currentMediaItemIndex,
                    mediaSession.player.currentPosition
                )
            )
        }

        override fun onConnect(
            session: MediaSession,
            controller: MediaSession.ControllerInfo
        ): MediaSession.ConnectionResult {
            Log.d(TAG, "Controller connecting: ${controller.packageName}")
            // Every controller is accepted regardless of package, with only the default session
            // and player commands.
            return MediaSession.ConnectionResult.accept(
                MediaSession.ConnectionResult.DEFAULT_SESSION_COMMANDS,
                MediaSession.ConnectionResult.DEFAULT_PLAYER_COMMANDS
            )
        }
    }
}

private const val TAG = "PlaybackService"

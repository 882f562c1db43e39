package com.ellatix.fqmusic

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import com.ellatix.fqmusic.player.PlaybackService
import com.ellatix.fqmusic.player.PlayerController
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * The host's part that Robolectric leaves to the caller: a bound service is not created by itself,
 * so PlaybackService is created here and its binder handed to bindService for its component.
 */
object Host {
    private var service: ServiceController<PlaybackService>? = null

    fun startPlaybackService(): PlaybackService {
        stop()
        val app = ApplicationProvider.getApplicationContext<Application>()
        val component = ComponentName(app, PlaybackService::class.java)
        val controller = Robolectric.buildService(PlaybackService::class.java).create().also { service = it }
        val binder = controller.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(component))
        shadowOf(app).setComponentNameAndServiceForBindService(component, binder)
        return controller.get()
    }

    /** Ends what the last start made: the app's player connection and the service. */
    fun stop() {
        PlayerController.releaseInstance()
        service?.destroy()
        service = null
    }
}

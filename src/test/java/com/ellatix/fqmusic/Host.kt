package com.ellatix.fqmusic

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.view.ViewGroup
import androidx.compose.runtime.tooling.CompositionData
import androidx.compose.runtime.tooling.CompositionGroup
import androidx.compose.ui.platform.AbstractComposeView
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import com.ellatix.fqmusic.player.PlaybackService
import com.ellatix.fqmusic.player.PlayerController
import com.ellatix.fqmusic.utils.UserAgreementManager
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

    /** A returning user: the agreement stored as accepted before the app starts. */
    fun agree() {
        UserAgreementManager.resetForTesting()
        UserAgreementManager.init(ApplicationProvider.getApplicationContext<Application>())
        UserAgreementManager.setUserAgreed()
    }

    /** Ends what the last start made: the app's player connection and the service. */
    fun stop() {
        PlayerController.releaseInstance()
        service?.destroy()
        service = null
    }

    /** The AppState that FQMusic built for this activity, read from the activity's composition. */
    fun appState(activity: Activity): AppState {
        val view = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
        val wrapped = AbstractComposeView::class.java.getDeclaredField("composition").apply { isAccessible = true }.get(view)
        val original = wrapped.javaClass.getDeclaredField("original").apply { isAccessible = true }.get(wrapped)
        val table = original.javaClass.getDeclaredField("slotTable").apply { isAccessible = true }.get(original) as CompositionData
        fun find(groups: Iterable<CompositionGroup>): AppState? =
            groups.firstNotNullOfOrNull { group -> group.data.filterIsInstance<AppState>().firstOrNull() ?: find(group.compositionGroups) }
        return find(table.compositionGroups)!!
    }
}

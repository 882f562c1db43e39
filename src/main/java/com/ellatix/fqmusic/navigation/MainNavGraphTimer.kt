/*
 * Timer destination: opens TimerScreen with the current timer length in minutes, or null when none
 * is set. On confirm it stores the chosen value, leaves the screen and shows a short toast. A
 * non-null choice picks the first message text with the minutes inserted. A null choice picks the
 * second.
 */
package com.ellatix.fqmusic.navigation

import android.widget.Toast
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ellatix.fqmusic.AppState
import com.ellatix.fqmusic.ui.screens.TimerScreen

class MainNavGraphTimer(
    private val appState: AppState,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // A non-positive value means no timer is set
        val timerMinutes = appState.timerMinutes.takeIf { it > 0 }
        // Back only pops this screen and leaves the timer as it was, since only onConfirm calls
        // setTimer.
        TimerScreen(
            initialEndTime = timerMinutes,
            onConfirm = { minutes ->
                appState.setTimer(minutes)
                navController.popBackStack()
                Toast.makeText(
                    appState.context,
                    if (minutes != null) "\u5df2\u8bbe\u7f6e${minutes}\u5206\u949f\u540e\u5173\u95ed"
                    else "\u5df2\u53d6\u6d88\u5b9a\u65f6\u5173\u95ed",
                    Toast.LENGTH_SHORT
                ).show()
            },
            onBack = { navController.popBackStack() },
        )
    }
}

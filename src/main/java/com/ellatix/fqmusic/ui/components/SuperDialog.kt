/*
 * Renders full-window modal dialogs in Compose from a SuperDialogConfig value, and provides
 * builder functions that assemble those values for common cases. SuperDialog keeps only the
 * buttons marked to show, then draws the title, a weighted content area and a button row whose
 * layout is picked by the visible count. DialogContent stacks optional text, an optional caller
 * composable and an optional progress bar, in that order. The builders hold no state: each call
 * returns a new config, so callers rebuild and recompose the dialog when inputs such as download
 * state or progress change.
 */
package com.ellatix.fqmusic.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.ellatix.fqmusic.ui.screens.AnnouncementConfig
import com.ellatix.fqmusic.ui.screens.UpdateInfoData
import com.ellatix.fqmusic.utils.DownloadManager

/**
 * Nothing here hides the dialog, which stays on screen while the caller keeps composing it. For it
 * to close, button callbacks and onDismiss must change the caller's state.
 */
@Composable
fun SuperDialog(config: SuperDialogConfig, modifier: Modifier = Modifier) {
    // Buttons with show = false are dropped before counting. A config with three buttons, one of
    // them hidden, is therefore laid out by DualButtonContainer, not by the three-button row.
    val enabledButtons = config.buttons.filter { it.show }
    val buttonCount = enabledButtons.size
    val isCancellable = config.cancelable

    // When cancelable is false, DialogProperties disables both back press and outside tap. The
    // guard in onDismissRequest also ignores any other dismiss request, so the window itself never
    // calls onDismiss.
    Dialog(
        onDismissRequest = {
            if (isCancellable) config.onDismiss()
        },
        properties = DialogProperties(
            dismissOnBackPress = isCancellable,
            dismissOnClickOutside = isCancellable,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false
        )
    ) {
        // With usePlatformDefaultWidth = false, fillMaxSize lets this Surface cover the whole
        // dialog window instead of the platform's default dialog width. With
        // decorFitsSystemWindows = false, the window does not inset itself for system bars.
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = config.containerColor
        ) {
            Column(
                modifier = Modifier.fillMaxSize(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // A null title still renders an empty Text, so the column keeps the same structure
                // whether or not a title is set.
                Text(
                    text = config.title.orEmpty(),
                    color = config.contentColor,
                    fontWeight = FontWeight.Medium
                )
                // weight(1f) gives the content column all the height left after the title and
                // button row. This pins the buttons to the bottom and centers the body in the
                // remaining space.
                DialogContent(config = config, modifier = Modifier.weight(1f))
                // The button layout depends on how many buttons are visible
                when (buttonCount) {
                    // With no visible buttons, no row is drawn; the dialog then closes only
                    // through onDismiss when cancelable, or when the caller stops showing it.
                    // Counts of three or more all go to TripleButtonContainer, which splits the
                    // row evenly among however many buttons it receives.
                    0 -> Unit
                    1 -> SingleButtonContainer(enabledButtons[0])
                    2 -> DualButtonContainer(enabledButtons[0], enabledButtons[1])
                    else -> TripleButtonContainer(enabledButtons)
                }
            }
        }
    }
}

/**
 * Lays out the body in a fixed order: text, then the caller's composable, then the progress bar.
 * Any of the three may be absent, which leaves an empty centered column.
 */
@Composable
private fun DialogContent(config: SuperDialogConfig, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {

        // The two-character sequence of backslash and n is turned into a real line break, so
        // content holding escaped newlines shows on several lines. A 16dp bottom padding is added
        // only when a progress bar follows, so the text and bar do not touch.
        config.content?.let { content ->
            Text(
                text = content.replace("\\n", "\n"),
                modifier = Modifier.padding(bottom = if (config.progress.show) 16.dp else 0.dp),
                color = Color.Gray,
                fontSize = 14.sp,
                textAlign = TextAlign.Center
            )
        }
        // Runs after the text and before the progress bar, so custom content always sits between
        // them.
        config.contentComposable?.invoke()
        // The dialog's content color is passed only for the progress label; the bar itself uses
        // the theme's primary and surfaceVariant colors.
        if (config.progress.show)
            ProgressContent(config = config.progress, color = config.contentColor)
    }
}

/**
 * Draws an optional label above a 4dp bar inset 20dp on each side. The indeterminate flag picks
 * the animated bar, which ignores config.progress entirely.
 */
@Composable
private fun ProgressContent(
    config: DialogProgressConfig,
    color: Color,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        config.text?.let { text ->
            Text(
                text = text,
                modifier = Modifier.padding(bottom = 8.dp),
                color = color,
                fontSize = 13.sp
            )
        }
        
        // In determinate mode the value is clamped to 0..1. For example, 1.3 draws a full bar and
        // -0.2 an empty one, instead of reaching the indicator out of range.
        if (config.indeterminate) {
            LinearProgressIndicator(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp)
                    .height(4.dp),
                color = MaterialTheme.colorScheme.primary,
                trackColor = MaterialTheme.colorScheme.surfaceVariant
            )
        }
        else LinearProgressIndicator(
            progress = config.progress.coerceIn(0f, 1f),
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .height(4.dp),
            color = MaterialTheme.colorScheme.primary,
            trackColor = MaterialTheme.colorScheme.surfaceVariant
        )
    }
}

/**
 * A single button is drawn as a full-width clickable Box rather than a TextButton. When enabled is
 * false, the click is disabled and the label turns gray, whatever color was configured.
 */
@Composable
private fun SingleButtonContainer(config: DialogButtonConfig, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(56.dp)
            .clickable(enabled = config.enabled) {
                config.onClick()
            },
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = config.text,
            color = if (config.enabled) config.color else Color.Gray,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            maxLines = 1
        )
    }
}

/**
 * Two equal-weight TextButtons split the row, separated by a thin divider. The 30dp side padding
 * makes this row narrower than the three-button layout, which uses 16dp. Disabled buttons get a
 * gray content color through textButtonColors.
 */
@Composable
private fun DualButtonContainer(leftButton: DialogButtonConfig, rightButton: DialogButtonConfig, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(56.dp)
            .padding(horizontal = 30.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically
    ) {
        TextButton(
            onClick = leftButton.onClick,
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight(),
            enabled = leftButton.enabled,
            colors = ButtonDefaults.textButtonColors(
                contentColor = if (leftButton.enabled) leftButton.color else Color.Gray
            )
        ) {
            Text(
                text = leftButton.text,
                modifier = Modifier.fillMaxWidth(),
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center
            )
        }
        // The divider takes a 1dp-wide slot with 1dp padding on each side, but is drawn at 0.3dp
        // thickness.
        VerticalDivider(
            modifier = Modifier
                .fillMaxHeight()
                .padding(horizontal = 1.dp)
                .width(1.dp),
            thickness = 0.3.dp,
            color = Color(0xff333333)
        )

        TextButton(
            onClick = rightButton.onClick,
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight(),
            enabled = rightButton.enabled,
            colors = ButtonDefaults.textButtonColors(
                contentColor = if (rightButton.enabled) rightButton.color else Color.Gray
            )
        ) {
            Text(
                text = rightButton.text,
                modifier = Modifier.fillMaxWidth(),
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center
            )
        }
    }
}

/**
 * Iterates the list in order and gives each button weight 1f, so four buttons would each get a
 * quarter of the row. Labels are limited to one line at 15sp, so long text is cut off rather than
 * wrapped.
 */
@Composable
private fun TripleButtonContainer(configs: List<DialogButtonConfig>, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(56.dp)
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically
    ) {
        configs.forEachIndexed { index, buttonConfig ->
            TextButton(
                onClick = buttonConfig.onClick,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
                enabled = buttonConfig.enabled,
                colors = ButtonDefaults.textButtonColors(
                    contentColor = if (buttonConfig.enabled) buttonConfig.color else Color.Gray
                )
            ) {
                Text(
                    text = buttonConfig.text,
                    modifier = Modifier.fillMaxWidth(),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center,
                    maxLines = 1
                )
            }
            // A divider follows every button except the last, so n buttons get n - 1 dividers;
            // three buttons get two.
            if (index < configs.size - 1) {
                VerticalDivider(
                    modifier = Modifier
                        .fillMaxHeight()
                        .padding(horizontal = 1.dp)
                        .width(1.dp),
                    thickness = 0.3.dp,
                    color = Color(0xff333333)
                )
            }
        }
    }
}
/**
 * Builds a config with one centered button. The button only runs onButtonClick, so closing the
 * dialog after the click is the callback's job.
 */
fun singleButtonDialog(title: String, content: String, buttonText: String, onButtonClick: () -> Unit, buttonColor: Color = Color.White,
                       cancelable: Boolean = true, onDismiss: () -> Unit = {}): SuperDialogConfig {
    return SuperDialogConfig(
        title = title,
        content = content,
        buttons = listOf(
            DialogButtonConfig(
                text = buttonText,
                onClick = onButtonClick,
                color = buttonColor,
                position = ButtonPosition.CENTER
            )
        ),
        cancelable = cancelable,
        onDismiss = onDismiss
    )
}

/**
 * Both click callbacks are required, while onDismiss defaults to a no-op. Unless onDismiss is
 * supplied, a back press on a cancelable dialog therefore has no effect. The left button defaults
 * to gray and the right to white.
 */
fun doubleButtonDialog(
    title: String,
    content: String,
    leftButtonText: String = "取消",
    rightButtonText: String = "确定",
    leftButtonColor: Color = Color.Gray,
    rightButtonColor: Color = Color.White,
    onLeftClick: () -> Unit,
    onRightClick: () -> Unit,
    cancelable: Boolean = true,
    onDismiss: () -> Unit = {}
): SuperDialogConfig {
    return SuperDialogConfig(
        title = title,
        content = content,
        buttons = listOf(
            DialogButtonConfig(
                text = leftButtonText,
                onClick = onLeftClick,
                color = leftButtonColor,
                position = ButtonPosition.START
            ),
            DialogButtonConfig(
                text = rightButtonText,
                onClick = onRightClick,
                color = rightButtonColor,
                position = ButtonPosition.END
            )
        ),
        cancelable = cancelable,
        onDismiss = onDismiss
    )
}

/**
 * No content argument is passed, so the body shows only the optional progress label and the bar.
 */
fun progressDialog(
    title: String,
    progress: Float,
    progressText: String? = null,
    indeterminate: Boolean = false,
    cancelable: Boolean = true,
    onCancel: (() -> Unit)? = null
): SuperDialogConfig {
    // When onCancel is null, there are no buttons and onDismiss is a no-op, so even with
    // cancelable = true a back press or outside tap changes nothing. When onCancel is set, the
    // same lambda serves both the single gray button and dismissal.
    return SuperDialogConfig(
        title = title,
        progress = DialogProgressConfig(
            show = true,
            progress = progress,
            text = progressText,
            indeterminate = indeterminate
        ),
        buttons = onCancel?.let { listOf(
            DialogButtonConfig(
                text = "取消",
                onClick = it,
                color = Color.Gray,
                position = ButtonPosition.START
            )
        ) } ?: emptyList(),
        cancelable = cancelable,
        onDismiss = onCancel ?: {}
    )
}

/**
 * Maps the download state to one of five dialogs. The when has no else branch, so a new
 * DownloadState value needs its own branch here before this compiles. forceUpdate removes every
 * negative button and makes the dialog non-cancelable. For example, a forced update in IDLE has
 * one button and uses SingleButtonContainer, while an optional one has two and uses
 * DualButtonContainer.
 */
fun updateDialog(
    updateInfo: UpdateInfoData,
    downloadState: DownloadManager.DownloadState,
    downloadProgress: Float,
    onUpdate: () -> Unit,
    onInstall: () -> Unit,
    onRetry: () -> Unit,
    onDismiss: () -> Unit
): SuperDialogConfig {
    return when (downloadState) {
        DownloadManager.DownloadState.IDLE -> {
            SuperDialogConfig(
                title = "发现新版本 v${updateInfo.version}",
                content = updateInfo.changelog,
                cancelable = !updateInfo.forceUpdate,
                onDismiss = onDismiss,
                buttons = buildList {
                    // The dismissing button is added first so it lands on the left of the
                    // two-button row. The update button's label also changes with forceUpdate.
                    if (!updateInfo.forceUpdate) add(
                            DialogButtonConfig(
                                text = "以后",
                                onClick = onDismiss,
                                color = Color.Gray,
                                position = ButtonPosition.START
                            )
                        )
                    add(
                        DialogButtonConfig(
                            text = if (updateInfo.forceUpdate) "立即更新" else "更新",
                            onClick = onUpdate ,
                            color = Color.White,
                            position = ButtonPosition.END
                        )
                    )
                }
            )
        }
        // During download there are no buttons and the dialog is never cancelable, even for
        // optional updates, so it stays until the caller passes another state. The percentage
        // truncates: progress 0.457 gives 45.7, shown as 45%.
        DownloadManager.DownloadState.DOWNLOADING -> {
            SuperDialogConfig(
                title = "正在下载更新",
                progress = DialogProgressConfig(
                    show = true,
                    progress = downloadProgress,
                    text = "下载中 ${(downloadProgress * 100).toInt()}%"
                ),
                buttons = emptyList(),
                cancelable = false,
                onDismiss = onDismiss
            )
        }
        // Paused and failed share the same buttons: an optional negative button that calls
        // onDismiss, and a retry button that calls onRetry.
        DownloadManager.DownloadState.PAUSED -> {
            SuperDialogConfig(
                title = "下载已暂停",
                content = "下载已暂停，请稍后重试",
                cancelable = !updateInfo.forceUpdate,
                onDismiss = onDismiss,
                buttons = buildList {
                    if (!updateInfo.forceUpdate) add(
                            DialogButtonConfig(
                                text = "取消",
                                onClick = onDismiss,
                                color = Color.Gray,
                                position = ButtonPosition.START
                            )
                        )
                    add(
                        DialogButtonConfig(
                            text = "重试",
                            onClick = onRetry,
                            color = Color.White,
                            position = ButtonPosition.END
                        )
                    )
                }
            )
        }
        // The install button runs only onInstall; whether the dialog then disappears depends on
        // the state the caller passes next.
        DownloadManager.DownloadState.COMPLETED -> {
            SuperDialogConfig(
                title = "下载完成",
                content = "更新包已下载完成，点击立即安装开始安装",
                cancelable = !updateInfo.forceUpdate,
                onDismiss = onDismiss,
                buttons = buildList {
                    if (!updateInfo.forceUpdate) add(
                        DialogButtonConfig(
                            text = "稍后安装",
                            onClick = onDismiss,
                            color = Color.Gray,
                            position = ButtonPosition.START
                        )
                    )
                    add(
                        DialogButtonConfig(
                            text = "立即安装",
                            onClick = onInstall,
                            color = Color.White,
                            position = ButtonPosition.END
                        )
                    )
                }
            )
        }
        DownloadManager.DownloadState.FAILED -> {
            SuperDialogConfig(
                title = "下载失败",
                content = "下载失败，请稍后重试",
                cancelable = !updateInfo.forceUpdate,
                onDismiss = onDismiss,
                buttons = buildList {
                    if (!updateInfo.forceUpdate) add(
                            DialogButtonConfig(
                                text = "取消",
                                onClick = onDismiss,
                                color = Color.Gray,
                                position = ButtonPosition.START
                            )
                        )
                    add(
                        DialogButtonConfig(
                            text = "重试",
                            onClick = onRetry,
                            color = Color.White,
                            position = ButtonPosition.END
                        )
                    )
                }
            )
        }
    }
}

/**
 * cancelable follows canCancel independently of forceShow, so when canCancel is true a back press
 * can still close an announcement that forceShow would otherwise keep up.
 */
fun announcementDialog(
    config: AnnouncementConfig,
    onDismiss: () -> Unit,
    onOpenUrl: (String) -> Unit
): SuperDialogConfig {

    return SuperDialogConfig(
        title = config.title,
        content = config.content,
        cancelable = config.canCancel,
        onDismiss = onDismiss,
        buttons = buildList {
            // The negative button passes text and onClick positionally. When it is present, the
            // main button is set to END and the row has two buttons; otherwise the main button is
            // CENTER and alone.
            if (config.showNegativeButton) add(
                    DialogButtonConfig(
                        "取消",
                        onDismiss,
                        color = Color.Gray,
                        position = ButtonPosition.START
                    )
                )
            add(
                DialogButtonConfig(
                    text = config.buttonText,
                    onClick = {
                        when (config.buttonAction) {
                            "url" -> {
                                // Only the action string "url" opens a link. A null actionUrl
                                // skips opening but still follows the forceShow rule below.
                                val url = config.actionUrl
                                if (url != null) onOpenUrl(url)
                                // With forceShow set, the dialog stays up after the link is
                                // opened. Any action value other than "url", including none, just
                                // dismisses.
                                if (!config.forceShow) onDismiss()
                            }
                            else -> onDismiss()
                        }
                    },
                    position = if (config.showNegativeButton) ButtonPosition.END else ButtonPosition.CENTER,
                    color = Color.White
                )
            )
        }
    )
}

/*
 * Renders a dark, full-size scrolling list of typed ListItem rows and provides builder extensions
 * that append those rows to a MutableList. Callers fill a list with the add* functions and pass it
 * to UnifiedList, and unifiedListItemContent picks a row composable for each item by its subtype.
 * UnifiedList keeps its scroll position per listId through LazyListStateSaver. On a watch or a
 * device with a rotary encoder, when the rotary setting is on and isAppInBackground is false, it
 * takes focus and turns rotary events into scrollBy calls. The shared idGenerator supplies default
 * ids for divider and loading rows.
 */
package com.ellatix.fqmusic.ui.components

import android.content.pm.PackageManager
import android.view.InputDevice
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusTarget
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.rotary.RotaryScrollEvent
import androidx.compose.ui.input.rotary.onRotaryScrollEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ellatix.fqmusic.R
import com.ellatix.fqmusic.data.repository.SettingsRepository
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/**
 * Plain top-level var, not Compose state, so writing it does not trigger recomposition by itself.
 * UnifiedList re-reads it only when it recomposes for some other reason, and then uses it as a
 * remember key.
 */
var isAppInBackground = false

/**
 * Process-wide counter shared by addDivider and addLoading. It is never reset, so every default id
 * it yields is distinct for the life of the process.
 */
internal val idGenerator = AtomicLong(0)

/**
 * Persists only the scroll position, for example (12, 40) for item 12 scrolled 40 px past its top.
 * Restoring it builds a fresh LazyListState at that position, so nothing else from the old state
 * carries over.
 */
val LazyListStateSaver: Saver<LazyListState, Pair<Int, Int>> = Saver(
    // 保存时：提取 firstVisibleItemIndex 和 firstVisibleItemScrollOffset
    save = { state ->
        Pair(state.firstVisibleItemIndex, state.firstVisibleItemScrollOffset)
    },
    // 恢复时：用保存的数据重建 LazyListState
    restore = { value ->
        LazyListState(
            firstVisibleItemIndex = value.first,
            firstVisibleItemScrollOffset = value.second
        )
    }
)

@Composable
private fun rememberIsWearOS(): Boolean {
    val context = LocalContext.current
    // Keyed on context, so the package-manager query runs once per context rather than on every
    // recomposition.
    return remember(context) {
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_WATCH)
    }
}

@Composable
private fun rememberHasRotaryInput(): Boolean {
    val context = LocalContext.current
    val isWearOS = rememberIsWearOS()
    // The answer is computed once per context/isWearOS pair, so an encoder attached after the
    // first composition is not picked up until the context changes.
    return remember(context, isWearOS) {
        // Every watch is treated as having rotary input without scanning its devices.
        if (isWearOS) {
            true
        } else {
            try {
                // True as soon as any attached input device reports the rotary-encoder source bit;
                // an empty device list gives false.
                InputDevice.getDeviceIds().any { id ->
                    val device = InputDevice.getDevice(id)
                    // A device id whose InputDevice lookup returns null (the device is gone) does
                    // not count.
                    device != null && (device.sources and InputDevice.SOURCE_ROTARY_ENCODER) != 0
                }
            } catch (e: Exception) {
                // Any failure while querying input devices is treated as "no rotary input", so
                // rotary scrolling stays off.
                false
            }
        }
    }
}

@Composable
private fun rememberRotaryScrollEnabled(): State<Boolean> {
    val context = LocalContext.current
    // Created once per composition of this call. It is not keyed on context, so a later context
    // change keeps the first repository.
    val settingsRepository = remember { SettingsRepository(context) }

    // Starts at false, so rotary scrolling stays off until the setting flow emits its first value.
    // distinctUntilChanged skips repeated equal values so the state is not reassigned needlessly.
    return produceState(initialValue = false, settingsRepository) {
        settingsRepository.isRotaryScrollEnabled
            .distinctUntilChanged()
            .collect { value = it }
    }
}

@Composable
fun UnifiedList(
    items: List<ListItem>,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    includeBottomSpace: Boolean = true,
    bottomSpaceDp: Dp = 60.dp,
    listId: String = "default"
) {
    // 使用自定义Saver，只保存index和offset
    val listState = rememberSaveable(
        saver = LazyListStateSaver,
        key = "list_state_$listId"
    ) {
        // Used only when nothing was saved under this key; otherwise the saver restores the last
        // index and offset.
        LazyListState(0, 0)
    }

    val isWearOS = rememberIsWearOS()
    val hasRotaryInput = rememberHasRotaryInput()
    val shouldEnableRotaryScroll by rememberRotaryScrollEnabled()
    val coroutineScope = rememberCoroutineScope()
    val focusRequester = remember { FocusRequester() }

    val layoutDirection = LocalLayoutDirection.current

    // The extra space is added to the bottom only. For example, a bottom padding of 8.dp with the
    // default bottomSpaceDp gives 8 + 60 = 68.dp, while the other sides are resolved for the
    // current layout direction and passed through unchanged.
    val finalContentPadding = if (includeBottomSpace) {
        PaddingValues(
            start = contentPadding.calculateStartPadding(layoutDirection),
            top = contentPadding.calculateTopPadding(),
            end = contentPadding.calculateEndPadding(layoutDirection),
            bottom = contentPadding.calculateBottomPadding() + bottomSpaceDp
        )
    } else {
        contentPadding
    }

    // 旋转滚动仅在前台、设置开启且设备支持旋转输入时启用
    val shouldEnableRotary = remember(
        shouldEnableRotaryScroll,
        isWearOS,
        hasRotaryInput,
        isAppInBackground
    ) {
        // All inputs are plain values rather than state, so the derived value changes only when
        // remember recomputes on a changed key; isAppInBackground counts only as of the last
        // recomposition.
        derivedStateOf {
            // Requires the app to be in the foreground, the setting to be on, and the device to be
            // either a watch or to have a rotary encoder.
            !isAppInBackground && shouldEnableRotaryScroll && (isWearOS || hasRotaryInput)
        }
    }

    // 启用旋转时接入旋转滚动事件并让列表可获得焦点
    val listModifier = modifier
        .fillMaxSize()
        .background(Color.Black)
        .then(
            if (shouldEnableRotary.value) {
                // Rotary events go to the focused node and then its ancestors. The handler
                // therefore sits before focusTarget in the chain, and focusRequester lets the
                // effect below give this list focus.
                Modifier
                    .onRotaryScrollEvent { event ->
                        coroutineScope.launch {
                            // Each event launches its own coroutine, so quick successive detents
                            // produce overlapping scrollBy calls on the same state.
                            rotaryScrollFor(listState, event)
                        }
                        // Returning true marks the event consumed, so it does not propagate to
                        // ancestors.
                        true
                    }
                    .focusRequester(focusRequester)
                    .focusTarget()
            } else Modifier
        )

    // 只在启用旋转时请求焦点
    LaunchedEffect(shouldEnableRotary.value, items.size) {
        // Keyed on item count as well, so focus is requested again whenever the list grows or
        // shrinks while rotary is enabled.
        if (shouldEnableRotary.value) {
            // The 100 ms wait gives the focusRequester modifier, added in this same composition,
            // time to attach before focus is requested.
            delay(100)
            focusRequester.requestFocus()
        }
    }

    LazyColumn(
        modifier = listModifier,
        state = listState,
        contentPadding = finalContentPadding
    ) {
        // Keys come from item ids, so ids must be unique within one list: LazyColumn rejects
        // duplicate keys. Stable ids also let scroll position and per-row state follow an item
        // when the list changes.
        items(
            count = items.size,
            key = { items[it].id },
            itemContent = unifiedListItemContent(items)
        )
    }
}

/**
 * 与 UnifiedList 相同，但不留底部空白
 */
@Composable
fun OptimizedList(items: List<ListItem>) {
    // Its fixed listId means every OptimizedList shares one saved scroll-state key.
    UnifiedList(items = items, includeBottomSpace = false, listId = "optimized_list")
}

/** 旋转输入滚动列表：按事件的纵向像素滚动 */
suspend fun rotaryScrollFor(state: LazyListState, event: RotaryScrollEvent) {
    // The sign of verticalScrollPixels sets the direction. scrollBy consumes only as much as the
    // list can move, so scrolling stops at either end.
    state.scrollBy(event.verticalScrollPixels)
}

/** 按列表项类型分发到对应的行组件 */
internal fun unifiedListItemContent(items: List<ListItem>): @Composable LazyItemScope.(index: Int) -> Unit = { index ->
    when (val item = items[index]) {
        is ListItem.Title -> TitleItem(item)
        is ListItem.Text -> TextItem(item)
        is ListItem.WithMenu -> WithMenuItem(item)
        is ListItem.WithSwitch -> WithSwitchItem(item)
        is ListItem.WithProgress -> WithProgressItem(item)
        is ListItem.WithCheckbox -> WithCheckboxItem(item)
        is ListItem.WithIcon -> WithIconItem(item)
        is ListItem.Divider -> DividerItem()
        is ListItem.Header -> HeaderItem(item)
        is ListItem.Loading -> LoadingItem()
        is ListItem.Empty -> EmptyItem(item)
    }
}

/** 菜单项文本（深色菜单上的白字） */
@Composable
internal fun MenuItemText(menuItem: MenuItem) {
    Text(text = menuItem.title, color = Color.White, fontSize = 14.sp)
}

/** 取消图标 */
@Composable
internal fun CancelIcon() {
    Icon(
        painter = painterResource(R.drawable.ic_close),
        contentDescription = "取消",
        tint = Color.Gray,
        modifier = Modifier.size(20.dp)
    )
}

@Composable
internal fun TitleItem(item: ListItem.Title) {
    // Always clickable; unlike the other rows, Title has no enabled flag here. Content is centred
    // horizontally.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { item.onClick() }
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = item.primaryText,
            color = Color.White,
            fontSize = 20.sp,
            maxLines = 1
        )
        // The subtitle line is drawn only when it is non-null; both lines are cut to one line.
        item.subtitle?.let {
            Text(
                text = it,
                color = Color.Gray,
                fontSize = 14.sp,
                modifier = Modifier.padding(top = 4.dp),
                maxLines = 1
            )
        }
    }
}

@Composable
internal fun TextItem(item: ListItem.Text) {
    // When enabled is false, the click handler is off and the whole row draws at half opacity.
    // Padding comes after clickable, so the padded area is still part of the touch target.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = item.enabled) { item.onClick() }
            .alpha(if (item.enabled) 1f else 0.5f)
            .padding(horizontal = 16.dp, vertical = 10.dp)
    ) {
        Text(
            text = item.primaryText,
            color = Color.White,
            fontSize = 16.sp,
            maxLines = 1
        )
        item.secondaryText?.let {
            Text(
                text = it,
                color = Color.Gray,
                fontSize = 13.sp,
                modifier = Modifier.padding(top = 2.dp),
                maxLines = 1
            )
        }
    }
}

@Composable
internal fun WithMenuItem(item: ListItem.WithMenu) {
    // Open/closed state lives only in this row's composition, so it resets when the row leaves and
    // re-enters the composition, for example after scrolling away.
    var menuExpanded by remember { mutableStateOf(false) }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = item.enabled) { item.onClick() }
            .alpha(if (item.enabled) 1f else 0.5f)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) lets the texts take all width left over after the menu icon, so long text is
        // clipped rather than pushing the icon off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = item.primaryText,
                color = Color.White,
                fontSize = 16.sp,
                maxLines = 1
            )
            item.secondaryText?.let {
                Text(
                    text = it,
                    color = Color.Gray,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(top = 2.dp),
                    maxLines = 1
                )
            }
        }

        // DropdownMenu positions itself relative to this Box, so the menu opens anchored at the
        // more icon.
        Box(contentAlignment = Alignment.TopStart) {
            // The icon has its own clickable, so tapping it opens the menu instead of running the
            // row's onClick.
            Icon(
                painter = painterResource(R.drawable.ic_more_vert),
                contentDescription = "更多",
                tint = Color.Gray,
                modifier = Modifier
                    .size(24.dp)
                    .clickable { menuExpanded = true }
            )
            DropdownMenu(
                expanded = menuExpanded,
                onDismissRequest = { menuExpanded = false },
                modifier = Modifier.background(Color(0xFF2A2A2A))
            ) {
                // Each entry closes the menu first and then runs its own action.
                item.menuItems.forEach { menuItem ->
                    DropdownMenuItem(
                        text = { MenuItemText(menuItem) },
                        onClick = {
                            menuExpanded = false
                            menuItem.onClick()
                        },
                        modifier = Modifier.background(Color(0xFF2A2A2A))
                    )
                }
            }
        }
    }
}

@Composable
internal fun WithSwitchItem(item: ListItem.WithSwitch) {
    // The row itself is not clickable; only the Switch toggles, and enabled false both dims the
    // row and disables the Switch.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .alpha(if (item.enabled) 1f else 0.5f)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = item.primaryText,
                color = Color.White,
                fontSize = 16.sp,
                maxLines = 1
            )
            item.secondaryText?.let {
                Text(
                    text = it,
                    color = Color.Gray,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(top = 2.dp),
                    maxLines = 1
                )
            }
        }
        // The Switch reports the requested value, but what it shows comes from item.checked. The
        // caller must rebuild the list with the new value for the change to appear.
        Switch(
            checked = item.checked,
            onCheckedChange = { item.onCheckedChange(it) },
            modifier = Modifier.padding(start = 8.dp),
            enabled = item.enabled
        )
    }
}

@Composable
internal fun WithProgressItem(item: ListItem.WithProgress) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = item.enabled) { item.onClick() }
            .alpha(if (item.enabled) 1f else 0.5f)
            .padding(horizontal = 16.dp, vertical = 8.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = item.primaryText,
                    color = Color.White,
                    fontSize = 16.sp,
                    maxLines = 1
                )
                // Unlike the other rows, this secondary text has no maxLines or top padding, so it
                // can wrap onto several lines.
                item.secondaryText?.let {
                    Text(
                        text = it,
                        color = Color.Gray,
                        fontSize = 13.sp,
                    )
                }
            }
            // Cancel is wired directly to onCancel and has no tie to item.enabled.
            IconButton(
                onClick = item.onCancel,
                modifier = Modifier.size(32.dp)
            ) {
                CancelIcon()
            }
        }

        // Progress is clamped to 0..1, so 1.3 draws as full and -0.2 as empty. The lambda form
        // reads it at draw time.
        LinearProgressIndicator(
            progress = { item.progress.coerceIn(0f, 1f) },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 4.dp)
                .height(2.dp),
            color = Color(0xFF4CAF50),
            trackColor = Color(0xFF333333)
        )
    }
}

@Composable
internal fun WithCheckboxItem(item: ListItem.WithCheckbox) {
    // The whole row toggles by sending the inverse of the current value, for example checked =
    // false sends true. The Checkbox sends its own new value, so both paths reach the same
    // onCheckedChange.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = item.enabled) {
                item.onCheckedChange(!item.checked)
            }
            .alpha(if (item.enabled) 1f else 0.5f)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = item.primaryText,
                color = Color.White,
                fontSize = 16.sp,
                maxLines = 1
            )
            item.secondaryText?.let {
                Text(
                    text = it,
                    color = Color.Gray,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(top = 2.dp),
                    maxLines = 1
                )
            }
        }
        // As with the switch row, the shown state is item.checked, so it updates only after the
        // caller supplies a rebuilt item.
        Checkbox(
            checked = item.checked,
            onCheckedChange = { item.onCheckedChange(it) },
            modifier = Modifier.padding(start = 8.dp),
            enabled = item.enabled
        )
    }
}

@Composable
internal fun WithIconItem(item: ListItem.WithIcon) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = item.enabled) { item.onClick() }
            .alpha(if (item.enabled) 1f else 0.5f)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // contentDescription is null, so accessibility services skip the icon and read the texts
        // instead.
        Icon(
            painter = painterResource(item.iconRes),
            contentDescription = null,
            tint = item.iconTint,
            modifier = Modifier
                .size(24.dp)
                .padding(end = 12.dp)
        )
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = item.primaryText,
                color = Color.White,
                fontSize = 16.sp,
                maxLines = 1
            )
            item.secondaryText?.let {
                Text(
                    text = it,
                    color = Color.Gray,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(top = 2.dp),
                    maxLines = 1
                )
            }
        }
    }
}

@Composable
internal fun DividerItem() {
    // Inset 16.dp on both sides and drawn 0.5.dp thick; it takes no item, so any Divider entry
    // looks the same.
    Divider(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
        color = Color(0xFF333333),
        thickness = 0.5.dp
    )
}

@Composable
internal fun HeaderItem(item: ListItem.Header) {
    // Section label only: not clickable and with no secondary line. Its larger top padding
    // separates it from the rows above.
    Text(
        text = item.title,
        color = Color.Gray,
        fontSize = 14.sp,
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 8.dp)
    )
}

@Composable
internal fun LoadingItem() {
    // Fixed-size centred spinner with no progress value and no item data.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(32.dp),
        contentAlignment = Alignment.Center
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(32.dp),
            color = Color.White
        )
    }
}

@Composable
internal fun EmptyItem(item: ListItem.Empty) {
    // Centred placeholder whose texts are not limited to one line, unlike the regular rows.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = item.primaryText,
            color = Color.Gray,
            fontSize = 16.sp
        )
        item.secondaryText?.let {
            Text(
                text = it,
                color = Color.DarkGray,
                fontSize = 14.sp,
                modifier = Modifier.padding(top = 4.dp)
            )
        }
    }
}

/**
 * Each add* builder appends one row at the end, so rows appear in the order the calls are made.
 * Every id must be unique within the list, because UnifiedList uses it as the LazyColumn key.
 */
fun MutableList<ListItem>.addTitle(
    id: String,
    primaryText: String,
    subtitle: String? = null,
    onClick: () -> Unit
) {
    add(
        ListItem.Title(
            id = id,
            primaryText = primaryText,
            subtitle = subtitle,
            onClick = onClick
        )
    )
}

/**
 * enabled defaults to true; passing false dims the row and ignores taps.
 */
fun MutableList<ListItem>.addText(
    id: String,
    primaryText: String,
    secondaryText: String? = null,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    add(
        ListItem.Text(
            id = id,
            primaryText = primaryText,
            secondaryText = secondaryText,
            enabled = enabled,
            onClick = onClick
        )
    )
}

/**
 * menuItems are shown in list order; an empty list gives a menu with no entries.
 */
fun MutableList<ListItem>.addWithMenu(
    id: String,
    primaryText: String,
    secondaryText: String? = null,
    enabled: Boolean = true,
    onClick: () -> Unit,
    menuItems: List<MenuItem>
) {
    add(
        ListItem.WithMenu(
            id = id,
            primaryText = primaryText,
            secondaryText = secondaryText,
            enabled = enabled,
            onClick = onClick,
            menuItems = menuItems
        )
    )
}

/**
 * checked is a snapshot; callers rebuild the list from onCheckedChange to change it.
 */
fun MutableList<ListItem>.addWithSwitch(
    id: String,
    primaryText: String,
    secondaryText: String? = null,
    checked: Boolean,
    enabled: Boolean = true,
    onCheckedChange: (Boolean) -> Unit
) {
    add(
        ListItem.WithSwitch(
            id = id,
            primaryText = primaryText,
            secondaryText = secondaryText,
            checked = checked,
            enabled = enabled,
            onCheckedChange = onCheckedChange
        )
    )
}

/**
 * progress may be outside 0..1; the row clamps it only when drawing.
 */
fun MutableList<ListItem>.addWithProgress(
    id: String,
    primaryText: String,
    secondaryText: String? = null,
    progress: Float,
    enabled: Boolean = true,
    onClick: () -> Unit,
    onCancel: () -> Unit
) {
    add(
        ListItem.WithProgress(
            id = id,
            primaryText = primaryText,
            secondaryText = secondaryText,
            progress = progress,
            enabled = enabled,
            onClick = onClick,
            onCancel = onCancel
        )
    )
}

/**
 * Both tapping the row and tapping the box call onCheckedChange with the requested value.
 */
fun MutableList<ListItem>.addWithCheckbox(
    id: String,
    primaryText: String,
    secondaryText: String? = null,
    checked: Boolean,
    enabled: Boolean = true,
    onCheckedChange: (Boolean) -> Unit
) {
    add(
        ListItem.WithCheckbox(
            id = id,
            primaryText = primaryText,
            secondaryText = secondaryText,
            checked = checked,
            enabled = enabled,
            onCheckedChange = onCheckedChange
        )
    )
}

/**
 * iconRes must name a drawable that painterResource can load; the tint defaults to white.
 */
fun MutableList<ListItem>.addWithIcon(
    id: String,
    primaryText: String,
    secondaryText: String? = null,
    iconRes: Int,
    iconTint: Color = Color.White,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    add(
        ListItem.WithIcon(
            id = id,
            primaryText = primaryText,
            secondaryText = secondaryText,
            iconRes = iconRes,
            iconTint = iconTint,
            enabled = enabled,
            onClick = onClick
        )
    )
}

/**
 * The default is evaluated on each call, giving ids such as divider_1, divider_2. Because the
 * counter keeps growing, the same divider gets a new id, and so a new key, every time a list is
 * rebuilt.
 */
fun MutableList<ListItem>.addDivider(id: String = "divider_${idGenerator.incrementAndGet()}") {
    add(ListItem.Divider(id = id))
}

fun MutableList<ListItem>.addHeader(id: String, title: String) {
    add(
        ListItem.Header(
            id = id,
            title = title
        )
    )
}

/**
 * Shares the counter with addDivider, so addDivider() followed by addLoading() yields divider_1
 * and loading_2 from a fresh counter.
 */
fun MutableList<ListItem>.addLoading(id: String = "loading_${idGenerator.incrementAndGet()}") {
    add(ListItem.Loading(id = id))
}

/**
 * Only primaryText has a default text; secondaryText is drawn only when supplied.
 */
fun MutableList<ListItem>.addEmpty(
    id: String,
    primaryText: String = "暂无数据",
    secondaryText: String? = null
) {
    add(
        ListItem.Empty(
            id = id,
            primaryText = primaryText,
            secondaryText = secondaryText
        )
    )
}

package com.ellatix.fqmusic.ui.components

import androidx.compose.ui.graphics.Color

/**
 * 通用列表项密封类
 * 定义了所有可能的列表项类型
 */
sealed class ListItem {
    abstract val id: String
    abstract val primaryText: String
    /**
     * Subclasses that do not override this, such as Title, Header, Divider and Loading, always
     * report null; Title keeps its subtitle in a separate property.
     */
    open val secondaryText: String? = null
    /**
     * Empty, Title, Header, Divider and Loading do not override this, so they always report true.
     */
    open val enabled: Boolean = true

    /**
     * 分割线项
     */
    data class Divider(
        override val id: String = "divider_${idGenerator.incrementAndGet()}"
    ) : ListItem() {
        /**
         * Only id is a constructor property here, so equals, hashCode and copy ignore this text;
         * each default construction draws a fresh counter value, so two default Dividers are never
         * equal, while copy() keeps the same id.
         */
        override val primaryText: String = ""
    }

    /**
     * 带有图标的列表项
     */
    data class WithIcon(
        override val id: String,
        override val primaryText: String,
        override val secondaryText: String? = null,
        val iconRes: Int,
        val iconTint: Color = Color.White,
        override val enabled: Boolean = true,
        val onClick: () -> Unit
    ) : ListItem()

    /**
     * 纯文本列表项
     */
    data class Text(
        override val id: String,
        override val primaryText: String,
        override val secondaryText: String? = null,
        override val enabled: Boolean = true,
        val onClick: () -> Unit
    ) : ListItem()

    /**
     * 带有加载状态的列表项
     */
    data class Loading(
        override val id: String = "loading_${idGenerator.incrementAndGet()}"
    ) : ListItem() {
        /**
         * This fixed text is outside equals, so Loading items differ only by id, generated afresh
         * on each construction that omits it.
         */
        override val primaryText: String = "加载中..."
    }

    /**
     * 空状态列表项
     */
    data class Empty(
        override val id: String,
        override val primaryText: String = "暂无数据",
        override val secondaryText: String? = null
    ) : ListItem()

    /**
     * 带有副标题的列表项
     */
    data class Title(
        override val id: String,
        override val primaryText: String,
        val subtitle: String? = null,
        val onClick: () -> Unit
    ) : ListItem()

    /**
     * 带有进度条的列表项
     * @param id 唯一标识
     * @param primaryText 主要文本
     * @param secondaryText 次要文本
     * @param progress 进度值
     * @param enabled 是否启用
     * @param onClick 点击事件
     * @param onCancel 取消点击事件
     */
    data class WithProgress(
        override val id: String,
        override val primaryText: String,
        override val secondaryText: String? = null,
        val progress: Float,
        override val enabled: Boolean = true,
        val onClick: () -> Unit,
        val onCancel: () -> Unit
    ) : ListItem()

    /**
     * 带有复选框的列表项
     * @param id 唯一标识
     * @param primaryText 主要文本
     * @param secondaryText 次要文本
     * @param checked 是否选中
     * @param enabled 是否启用
     * @param onCheckedChange 选中状态改变事件
     */
    data class WithCheckbox(
        override val id: String,
        override val primaryText: String,
        override val secondaryText: String? = null,
        val checked: Boolean,
        val onCheckedChange: (Boolean) -> Unit,
        override val enabled: Boolean = true
    ) : ListItem()

    /**
     * 带有开关的列表项
     * @param id 唯一标识
     * @param primaryText 主要文本
     * @param secondaryText 次要文本
     * @param checked 是否开启
     * @param enabled 是否启用
     * @param onCheckedChange 开关状态改变事件
     */
    data class WithSwitch(
        override val id: String,
        override val primaryText: String,
        override val secondaryText: String? = null,
        val checked: Boolean,
        val onCheckedChange: (Boolean) -> Unit,
        override val enabled: Boolean = true
    ) : ListItem()

    /**
     * 带有菜单的列表项
     * @param id 唯一标识
     * @param primaryText 主要文本
     * @param secondaryText 次要文本
     * @param enabled 是否启用
     * @param onClick 点击事件
     * @param menuItems 菜单项列表
     */
    data class WithMenu(
        override val id: String,
        override val primaryText: String,
        override val secondaryText: String? = null,
        override val enabled: Boolean = true,
        val onClick: () -> Unit,
        val menuItems: List<MenuItem>
    ) : ListItem()

    /**
     * 头部项
     * @param id 唯一标识
     * @param title 标题
     */
    data class Header(
        override val id: String,
        val title: String
    ) : ListItem() {
        // Set from title at construction; copy(title = ...) runs this initializer again, so the
        // two never diverge.
        override val primaryText: String = title
    }
}

/**
 * 列表项的菜单项
 * @param id 唯一标识
 * @param title 菜单文本
 * @param onClick 点击事件
 */
data class MenuItem(
    val id: String,
    val title: String,
    val onClick: () -> Unit
)

/**
 * 列表构建器：在 block 中按顺序 add 列表项
 */
object ListBuilder {
    fun build(block: MutableList<ListItem>.() -> Unit): List<ListItem> = mutableListOf<ListItem>().apply(block)
}

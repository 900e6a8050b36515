package br.com.jalletra.convenio.domain.enum_

import androidx.annotation.DrawableRes
import androidx.annotation.IdRes
import androidx.annotation.StringRes
import br.com.jalletra.convenio.R

/**
 * Home menu entries: title, icon and the navigation action a tap follows (null when the home
 * screen handles the entry itself).
 */
enum class MenuHomeTypeEnum(
    @StringRes val title: Int,
    @DrawableRes val icon: Int,
    @IdRes val action: Int? = null
) {
    /**
     * SALE, VOID, BALANCE and FROTA share one action, so the destination cannot tell them apart by
     * the action alone.
     */
    SALE(R.string.menu_sale, R.drawable.ic_menu_sale, R.id.action_nav_home_to_swipeCardFragment),
    VOID(R.string.menu_void, R.drawable.ic_menu_void, R.id.action_nav_home_to_swipeCardFragment),
    /**
     * Declaration order fixes ordinal and values(). Moving an entry changes both.
     */
    REPRINT(R.string.menu_reprint, R.drawable.ic_menu_reprint),
    BALANCE(R.string.menu_balance, R.drawable.ic_menu_balance, R.id.action_nav_home_to_swipeCardFragment),
    REPORT(R.string.menu_report, R.drawable.ic_menu_report),
    FROTA(R.string.menu_frota, R.drawable.ic_menu_frota, R.id.action_nav_home_to_swipeCardFragment)
}

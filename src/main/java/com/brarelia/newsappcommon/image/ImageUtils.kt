package com.brarelia.newsappcommon.image

import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.view.Menu

/**
 * Tints the icon of every item of the menu.
 */
fun tintMenuIcons(menu: Menu, color: Int) {
    for (i in 0 until menu.size()) {
        tintDrawable(menu.getItem(i).icon, color)
    }
}

/**
 * Tints the drawable in place, if there is one.
 */
fun tintDrawable(drawable: Drawable?, color: Int) {
    drawable?.mutate()?.setColorFilter(color, PorterDuff.Mode.SRC_IN)
}

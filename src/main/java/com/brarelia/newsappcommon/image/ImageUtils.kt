package com.brarelia.newsappcommon.image

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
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

/**
 * The largest centred circle of the bitmap, transparent outside it.
 */
fun getCircleCroppedBitmap(bitmap: Bitmap): Bitmap {
    val size = Math.min(bitmap.width, bitmap.height)
    val output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(output)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint)
    paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
    canvas.drawBitmap(bitmap, (size - bitmap.width) / 2f, (size - bitmap.height) / 2f, paint)
    return output
}

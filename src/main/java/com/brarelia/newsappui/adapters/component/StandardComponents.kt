package com.brarelia.newsappui.adapters.component

import android.view.View

/**
 * A false hide shows the view again, undoing an earlier hide on a reused view.
 */
fun View.maybeHide(hide: Boolean) { setVisibility(if (hide) View.GONE else View.VISIBLE) }

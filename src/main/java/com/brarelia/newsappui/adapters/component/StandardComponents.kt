/*
 * Shared helpers for components: a visibility toggle and getters that look up D.I() again on every
 * access.
 */
package com.brarelia.newsappui.adapters.component

import android.content.Context
import android.view.View
import com.brarelia.newsappui.injection.D

/**
 * Uses GONE rather than INVISIBLE, so a hidden view takes up no layout space.
 */
fun View.maybeHide(hide: Boolean) { setVisibility(if (hide) View.GONE else View.VISIBLE) }

internal val context: Context get() = D.I().context
internal val crashManager get() = D.I().crashManager
internal val buildTypeVals get() = D.I().buildTypeVals

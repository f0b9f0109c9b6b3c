package com.brarelia.newsappui.adapters.component

import android.support.annotation.IdRes
import android.view.View

/**
 * A component that binds to a view of any type.
 */
abstract class ViewComponent(@IdRes viewId: Int) : Component<View>(viewId, View::class.java)

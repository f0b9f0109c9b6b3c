package com.brarelia.newsappui.adapters.component

import android.os.Parcelable
import android.support.v7.widget.RecyclerView

class StatefulSublistComponent protected constructor() : SublistComponent(null, null, false, false, 0) {

    private var state: Parcelable? = null

    override fun onBind(view: RecyclerView) {
        super.onBind(view)
        // Restored after super binds; a null state on first bind leaves the list at its start.
        state?.let { view.layoutManager.onRestoreInstanceState(it) }
    }

    override fun onUnbind(view: RecyclerView) {
        // Saved before super unbinds.
        state = view.layoutManager.onSaveInstanceState()
        super.onUnbind(view)
    }
}

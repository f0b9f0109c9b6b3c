package com.brarelia.newsappui.fragments

import com.brarelia.newsappui.activities.NBCLeftDrawerActivity

/**
 * A fragment shown by the left drawer activity, which it navigates through.
 */
open class NBCLeftDrawerFragment : NBCFragment() {
    val nbcActivity: NBCLeftDrawerActivity
        get() = activity as NBCLeftDrawerActivity
}

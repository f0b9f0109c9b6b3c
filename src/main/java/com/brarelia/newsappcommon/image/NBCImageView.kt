/*
 * ImageView that carries the AIMS size and mode, read from XML attributes, which AIMSUrlLoader
 * uses when building image URLs.
 */
package com.brarelia.newsappcommon.image

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

import com.brarelia.newsappcommon.R

@Suppress("MemberVisibilityCanPrivate")
class NBCImageView @JvmOverloads constructor(context: Context,
                                             attrs: AttributeSet? = null,
                                             defStyleAttr: Int = 0
) : ImageView(context, attrs, defStyleAttr) {

    /**
     * Zero means no override, so the loader uses Glide's size.
     */
    var aimsWidth = 0
    var aimsHeight = 0
    var aimsMode = AIMSDataModel.AIMSMode.SMART_T_CROP

    init {
        if (attrs != null) {
            val a = context.obtainStyledAttributes(attrs,
                    R.styleable.NBCImageView, defStyleAttr, 0)
            aimsWidth = a.getDimensionPixelSize(R.styleable.NBCImageView_aimsWidth, 0)
            aimsHeight = a.getDimensionPixelSize(R.styleable.NBCImageView_aimsHeight, 0)
            // The XML integer indexes the enum's declaration order, so 0 is BOX and 4 is
            // SMART_T_CROP, not the AIMS values 1 to 5.
            aimsMode = AIMSDataModel.AIMSMode.values()[a.getInt(R.styleable.NBCImageView_aimsMode,
                    AIMSDataModel.AIMSMode.SMART_T_CROP.ordinal)]
            // Recycling hands the TypedArray back for reuse, so it must come after all reads.
            a.recycle()
        }
    }
}

/*
 * A settings row that shows the stored text size as a percentage and steps it down or up by 10
 * through TextSizer when the min or max label is tapped.
 */
package com.brarelia.newsappui.views

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout
import com.brarelia.newsappcommon.views.NBCTextView
import com.brarelia.newsappui.R
import com.brarelia.newsappui.injection.D
import android.view.View

class TextSizerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : RelativeLayout(context, attrs, defStyle) {

    private val textSizer: TextSizer = D.I().textSizer
    private val percentLabel: NBCTextView
    private val minLabel: View
    private val maxLabel: View

    init {
        View.inflate(context, R.layout.text_size_chooser, this)
        percentLabel = findViewById(R.id.percentLabel)
        minLabel = findViewById(R.id.minLabel)
        maxLabel = findViewById(R.id.maxLabel)

        // The label is refreshed by hand after each click rather than through a
        // TextSizer.Listener.
        percentLabel.text = "${textSizer.textSize}%"
        minLabel.setOnClickListener {
            // Clamped at 70: from 70 the step gives max(60, 70) = 70, so the size stays put, and
            // the max side caps at 150 the same way.
            textSizer.saveTextSize(Math.max(textSizer.textSize - 10, 70))
            percentLabel.text = "${textSizer.textSize}%"
        }
        maxLabel.setOnClickListener {
            textSizer.saveTextSize(Math.min(textSizer.textSize + 10, 150))
            percentLabel.text = "${textSizer.textSize}%"
        }
    }

}

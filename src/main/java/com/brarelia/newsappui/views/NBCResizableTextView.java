/*
 * A text view whose text size follows a shared percentage setting from the injected TextSizer,
 * with an optional maximum read from XML. It subscribes to the TextSizer only while attached and
 * visible and unsubscribes otherwise, so only on-screen views are notified. Each percentage change
 * scales the size taken at construction, and setTextSize turns every size into pixels and caps it
 * at the maximum.
 */
package com.brarelia.newsappui.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.brarelia.newsappcommon.views.NBCTextView;
import com.brarelia.newsappui.R;
import com.brarelia.newsappui.injection.D;

public class NBCResizableTextView extends NBCTextView implements TextSizer.Listener {
    private float maxTextSizePx;
    /**
     * The size in pixels right after construction, before any scaling; every percentage is applied
     * to this base, not to the current size.
     */
    private float initTextSize; // unadjusted

    @SuppressLint("UseSparseArrays")
    public NBCResizableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NBCResizableTextView, 0,
                0);
        // -1 means the attribute was not set, and setTextSize then applies no cap.
        maxTextSizePx = a.getDimension(R.styleable.NBCResizableTextView_maximumTextSize, -1);
        a.recycle();

        initTextSize = getTextSize();
    }

    public NBCResizableTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NBCResizableTextView(Context context) {
        this(context, null, 0);
    }

    private void registerForTextSizing() {
        // Skipped in the layout editor's preview, where the injected TextSizer is not used.
        if (!isInEditMode()) {
            D.I().getTextSizer().addListener(this);
        }
    }

    private void unregisterFromTextSizing() {
        if (!isInEditMode()) {
            D.I().getTextSizer().removeListener(this);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        registerForTextSizing();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        unregisterFromTextSizing();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == View.VISIBLE) {
            registerForTextSizing();
        } else {
            unregisterFromTextSizing();
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        super.onWindowVisibilityChanged(visibility);
        if (visibility == View.VISIBLE) {
            registerForTextSizing();
        } else {
            unregisterFromTextSizing();
        }
    }

    @Override
    public void setTextSize(final int unit, final float size) {
        // Without a maximum, the size is passed on unchanged in its original unit.
        if (maxTextSizePx == -1) {
            super.setTextSize(unit, size);
            return;
        }

        float sizeToUse = size;

        // Pixel sizes (unit 0, the same value as TYPE_NULL) skip conversion; other units become
        // pixels for the current display. For example, 20sp at a scaled density of 2 gives 40px,
        // which a 32px maximum caps at 32px.
        if (unit != TypedValue.TYPE_NULL) {
            final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            sizeToUse = TypedValue.applyDimension(unit, sizeToUse, displayMetrics);
        }

        sizeToUse = Math.min(sizeToUse, maxTextSizePx);
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeToUse);
    }

    @Override
    public void sizeChanged(final int percent) {
        // Scales the base size by the percentage, so 120 on a 30px base asks for 36px. setTextSize
        // may then cap that value.
        float sizeToUse = initTextSize;
        sizeToUse *= ((float) percent) / 100;

        // A repeated percentage leaves an unchanged size alone.
        if (getTextSize() != sizeToUse) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeToUse);
        }
    }
}

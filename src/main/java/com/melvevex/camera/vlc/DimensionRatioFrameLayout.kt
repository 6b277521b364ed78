/*
 * Sizes a frame layout at a fixed width-to-height ratio, which subclasses may override. Whichever
 * dimension the parent fixes exactly decides the other one. Children are then forced to the box
 * inside the padding. When neither dimension is exact, plain frame layout measuring applies.
 */
package com.melvevex.camera.vlc

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import kotlin.math.roundToInt

open class DimensionRatioFrameLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
) : FrameLayout(context, attrs, defStyle) {
    /**
     * Width divided by height, so 16/9 is about 1.778.
     */
    protected open val dimensionRatio = 16f / 9f
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        // Width is checked first, so if both modes are exact, the parent's height is ignored and
        // the ratio wins.
        if (widthMode == MeasureSpec.EXACTLY) {
            // size is fixed by width
            val width = MeasureSpec.getSize(widthMeasureSpec)
            // Example: an exact width of 1080 gives 1080 / 1.778 = 607.5, rounded to 608.
            val height = (width / dimensionRatio).roundToInt()
            // Children get the box inside the padding, so padding shrinks them rather than
            // enlarging this view.
            val childWidth = width - paddingLeft - paddingRight
            val childHeight = height - paddingTop - paddingBottom
            setMeasuredDimension(width, height)
            measureChildren(
                MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY)
            )
        } else if (heightMode == MeasureSpec.EXACTLY) {
            // size is fixed by height
            val height = MeasureSpec.getSize(heightMeasureSpec)
            // Example: an exact height of 720 gives 720 × 1.778 = 1280.
            val width = (height * dimensionRatio).roundToInt()
            val childWidth: Int = width - paddingLeft - paddingRight
            val childHeight: Int = height - paddingTop - paddingBottom
            setMeasuredDimension(width, height)
            measureChildren(
                MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY)
            )
        } else {
            // With no exact dimension, such as wrap_content, no ratio is applied.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }
}

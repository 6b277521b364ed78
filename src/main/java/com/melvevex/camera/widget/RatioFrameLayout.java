/*
 * A FrameLayout that derives one side from the other using a width-to-height ratio, which defaults
 * to 16:9 driven by the width. When the driving dimension's mode is EXACTLY, it computes the other
 * side, sets its own size and gives each child an exact spec equal to that size minus padding. In
 * every other case it measures like a plain FrameLayout.
 */
package com.melvevex.camera.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class RatioFrameLayout extends FrameLayout {

    /**
     * Width divided by height. The width-driven branch divides by it, so it must not be zero.
     */
    public float mShowRatio = 16/9f;
    public static final int RELATIVE_WIDTH=0;
    public static final int RELATIVE_HEIGHT=1;
    /**
     * Any mode other than RELATIVE_WIDTH or RELATIVE_HEIGHT, this one included, falls through to
     * the normal FrameLayout measure.
     */
    public static final int RELATIVE_NONE=-1;
    public int mRelative=RELATIVE_WIDTH;
    public RatioFrameLayout(Context context) {
        this(context,null);
    }

    public RatioFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setShowRatio(float ratio){
        mShowRatio=ratio;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize=0;
        int widthMode=MeasureSpec.getMode(widthMeasureSpec);
        int heightSize=0;
        int heightMode=MeasureSpec.getMode(heightMeasureSpec);
        if(widthMode == MeasureSpec.EXACTLY && mRelative==RELATIVE_WIDTH){
            widthSize=MeasureSpec.getSize(widthMeasureSpec);
            // Adding 0.5 rounds to the nearest pixel: a width of 1920 with ratio 16/9 gives 1080.
            heightSize= (int) ((widthSize/mShowRatio)+0.5f);
            int childMaxWidth=widthSize-getPaddingLeft()-getPaddingRight();
            int childMaxHeight=heightSize-getPaddingTop()-getPaddingBottom();
            // The size is fixed here from the ratio alone; the children are measured afterwards
            // and do not affect it.
            setMeasuredDimension(widthSize,heightSize);
            measureChildren(MeasureSpec.makeMeasureSpec(childMaxWidth,MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(childMaxHeight,MeasureSpec.EXACTLY));
        }else if(heightMode == MeasureSpec.EXACTLY && mRelative==RELATIVE_HEIGHT){
            heightSize=MeasureSpec.getSize(heightMeasureSpec);
            // A height of 1080 times 1.7777778, plus 0.5, truncates to a width of 1920.
            widthSize= (int) (heightSize*mShowRatio+0.5f);
            int childMaxWidth=widthSize-getPaddingLeft()-getPaddingRight();
            int childMaxHeight=heightSize-getPaddingTop()-getPaddingBottom();
            setMeasuredDimension(widthSize,heightSize);
            measureChildren(MeasureSpec.makeMeasureSpec(childMaxWidth,MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(childMaxHeight,MeasureSpec.EXACTLY));
        }
        else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void setRelative(int relative) {
        mRelative = relative;
    }
}

/*
 * A FrameLayout that shows one child at a time, chosen by index, and starts with the first child
 * visible once it is inflated from XML.
 */
package com.melvevex.camera.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class CustomViewSwitcher extends FrameLayout {
    public CustomViewSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomViewSwitcher(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // All the XML children exist by this point, so this sets the starting state.
        hideAllChildView();
        switchChildView(0);
    }

    /*
       按照指定的次序显示View
     */
    public void switchChildView(int index){
        // With no children, nothing changes.
        if(getChildCount() == 0) return;
        hideAllChildView();
        // 从子View中显示需要显示的View
        View v = getChildAt(index);
        if(v != null) v.setVisibility(VISIBLE);
    }

    /*
      隐藏所有子View
     */
    private void hideAllChildView(){
        for(int i = 0 ; i < getChildCount(); i++){
            View v = getChildAt(i);
            if(v != null){
                v.setVisibility(GONE);
            }
        }
    }
}

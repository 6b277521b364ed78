/*
 * Turns the children declared in XML into equal-width tabs where only one is selected at a time.
 * After inflation, each child is moved into its own weighted wrapper that is clickable and tagged
 * with the child's id. Clicking a wrapper selects the tab with that id, clears the others and
 * notifies the listener. Disabling the layout disables every tab and swallows all touches. The tab
 * list is built in onFinishInflate, so the selection methods and setEnabled need the layout to
 * come from XML.
 */
package com.melvevex.camera.widget;

import android.content.Context;
import android.support.annotation.IdRes;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class SimpleTabLinearLayout extends LinearLayout implements View.OnClickListener{



    public static interface TabSelectListener{
        void onTabSelect(View tab);
    }

    /**
     * Holds the child views in XML order; the wrappers are not stored.
     */
    private List<View> mViews;
    private TabSelectListener mListener;
    public SimpleTabLinearLayout(Context context) {
        super(context);
    }

    public SimpleTabLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private boolean mEnable = true;
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // mEnable gates dispatchTouchEvent below, so a disabled layout passes no touch to any tab.
        mEnable = enabled;
        for (View view : mViews) {
            view.setEnabled(enabled);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning false drops the whole gesture before any child sees it.
        return mEnable?super.dispatchTouchEvent(ev):false;
    }

    private void init(){
        mViews = new ArrayList<>();
        for (int i = 0; i <getChildCount() ; i++) {
            View view = getChildAt(i);
            mViews.add(view);
        }
        // The children are collected first and removed only afterwards, because removing them
        // while reading getChildAt would shift the indices.
        removeAllViews();
        LinearLayout linearLayout = null;
        LayoutParams layoutParams = null;
        for (View view : mViews) {
            linearLayout = new LinearLayout(getContext());
            // Width 0 with weight 1 splits the row equally among the tabs.
            layoutParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
            layoutParams.weight=1;
            linearLayout.setLayoutParams(layoutParams);
            linearLayout.addView(view);
            linearLayout.setClickable(true);
            linearLayout.setOnClickListener(this);
            // With exactly two tabs, the first goes to the left edge and the second to the right;
            // any other count centres each tab in its slot.
            if(mViews.size() == 2){
                if(mViews.indexOf(view) == 0){
                    linearLayout.setGravity(Gravity.LEFT);
                }else{
                    linearLayout.setGravity(Gravity.RIGHT);
                }
            }else {
                linearLayout.setGravity(Gravity.CENTER);
            }

            // The tag holds the child's id, which onClick reads back; a child without an id gets
            // View.NO_ID.
            linearLayout.setTag(view.getId());
            addView(linearLayout);
        }
    }

    public void setSelectTab(@IdRes int id){
        setSelectTab(id,true);
    }

    public void setSelectTabForIndex(int index){
        int i=0;
        for (View view : mViews) {
            boolean isSelect = false;
            // Selects by position instead of id and always notifies the listener; an index out of
            // range clears every tab.
            if(index==i){
                isSelect = true;
                if(mListener!=null)mListener.onTabSelect(view);
            }
            view.setSelected(isSelect);
            i++;
        }
    }

    public void setTabVisibility(@IdRes int id,boolean isVisible){
        // findViewWithTag compares tags with equals, so the boxed id finds the wrapper. Hiding the
        // wrapper removes the whole slot from the weight split.
        View tab = findViewWithTag(id);
        if(tab!=null){
            tab.setVisibility(isVisible?VISIBLE:GONE);
        }

    }

    public void setSelectTab(@IdRes int id,boolean isNotify){
        for (View view : mViews) {
            boolean isSelect = false;
            // An id that matches no tab clears every tab and notifies nobody; with isNotify false
            // only the selected states change.
            if(view!=null &&  id == view.getId()){
                isSelect = true;
                if(mListener!=null&&isNotify)mListener.onTabSelect(view);
            }
            view.setSelected(isSelect);
        }
    }

    public void setTabSelectListener(TabSelectListener l){
        mListener = l;
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        init();
    }

    /**
     * 返回index
     * 如果没有这项则返回默认为0
     */
    public int getIndexForID(@IdRes int id){
        // Defaults to 0, so an unknown id cannot be told apart from the first tab.
        int index = 0;
        for (int i = 0; i < mViews.size(); i++) {
            View view = mViews.get(i);
            if(view!=null &&  view.getId()==id){
                index=i;
                break;
            }
        }
        return index;
    }

    @Override
    public void onClick(View v) {
        // v is a wrapper, and its tag is the boxed child id set in init.
        int id = (int)v.getTag();
        setSelectTab(id,true);
    }


}

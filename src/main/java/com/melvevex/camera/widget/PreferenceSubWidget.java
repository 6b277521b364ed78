/*
 * A settings row that inflates a layout holding a title, an optional description, an optional
 * switch and an optional arrow, and shows or hides those parts from XML attributes. The row
 * registers itself as its own click listener. A click anywhere on it flips the switch when the
 * switch is shown, then forwards the click to the listener given to setCutsomOnClickListener. A
 * listener passed to setOnClickListener would replace this toggling. An integer index can be
 * stored on the row so callers can tell rows apart.
 */
package com.melvevex.camera.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.melvevex.camera.R;

public class PreferenceSubWidget extends LinearLayout implements View.OnClickListener{

    private TextView mTvTitle;
    private TextView mTvDesc;
    private Switch mSwitch;
    private ImageView mIvMoreArrow;
    private int mIndex;
    private OnClickListener mClickListener;
    public PreferenceSubWidget(Context context) {
        this(context,null);
    }

    public PreferenceSubWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout must be inflated into this view before the findViewById calls below, or they
        // would find nothing.
        inflate(context, R.layout.view_preference_sub,this);
        TypedArray typedArray = context.obtainStyledAttributes(attrs,R.styleable.PreferenceSubWidget);
        boolean isVisibleSwitch = typedArray.getBoolean(R.styleable.PreferenceSubWidget_sub_visible_switch,false);
        boolean isVisibleDesc = typedArray.getBoolean(R.styleable.PreferenceSubWidget_sub_visible_desc,false);
        boolean isVisibleArrow = typedArray.getBoolean(R.styleable.PreferenceSubWidget_sub_visible_more_arrow,false);
        String title = typedArray.getString(R.styleable.PreferenceSubWidget_sub_title);
        String desc = typedArray.getString(R.styleable.PreferenceSubWidget_sub_desc);
        // All attributes are copied into locals first because the TypedArray must not be read
        // after recycle.
        typedArray.recycle();
        mTvTitle = (TextView)findViewById(R.id.tv_title);
        mTvDesc = (TextView)findViewById(R.id.tv_desc);
        mSwitch = (Switch)findViewById(R.id.s_switch);
        mIvMoreArrow = (ImageView)findViewById(R.id.iv_more_arrow);
        // Each optional part defaults to GONE when its attribute is absent, so a bare tag shows
        // only the title.
        mTvDesc.setVisibility(isVisibleDesc? VISIBLE:GONE);
        mSwitch.setVisibility(isVisibleSwitch?VISIBLE:GONE);
        mIvMoreArrow.setVisibility(isVisibleArrow?VISIBLE:GONE);
        setDesc(desc);
        setTitle(title);
        setOnClickListener(this);

    }

    public void setTitle(String title){
        // A null title is shown as empty text.
        mTvTitle.setText(title == null?"":title);
    }

    public void setDesc(String desc){
        mTvDesc.setText(desc==null?"":desc);
    }

    public void setIndex(int index){
        mIndex = index;
    }

    public int getIndex(){
        return mIndex;
    }

    public boolean isChecked(){
        // A hidden switch reports false even if setChecked was called on it.
        if(mSwitch.getVisibility() == VISIBLE){
            return mSwitch.isChecked();
        }

        return false;
    }


    public void setChecked(boolean isChecked){
        mSwitch.setChecked(isChecked);
    }

    @Override
    public void onClick(View v) {
        if(mSwitch.getVisibility() == VISIBLE){
            // The toggle happens before the listener runs, so a listener that calls isChecked
            // already sees the new state; v is this row.
            mSwitch.setChecked(!mSwitch.isChecked());
        }
        if(mClickListener!= null)mClickListener.onClick(v);
    }

    public void setCutsomOnClickListener(@Nullable OnClickListener l) {
        mClickListener = l;
    }
}

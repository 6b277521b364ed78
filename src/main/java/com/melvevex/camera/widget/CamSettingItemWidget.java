/*
 * A clickable settings row, inflated from view_sjcamcore_settings_item, with a title, a
 * description, a switch and a "more" arrow. setShowStyle only decides which of the description,
 * switch and arrow are visible; the title is always shown, and the text and the switch state are
 * set separately through their own setters.
 */
package com.melvevex.camera.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.melvevex.camera.R;

/**
 * 这个布局包含以下组件：
 * 1）TextView  title(标题)
 * 2）TextView  desc(描述)
 * 3）Switch    switch(switch控件)
 */
public class CamSettingItemWidget extends RelativeLayout {
    public static final int SHOW_STYLE_NORMAL = 0 ;
    public static final int SHOW_STYLE_MORE = 1 ;
    public static final int SHOW_STYLE_SWITCH = 2 ;
    public static final int SHOW_STYLE_EX_DATA = 3 ;
    private TextView mTvTitle; // 标题
    private TextView mTvDesc; // 描述
    private Switch mSwSwitch ;
    private View mMoreArrow ;
    public CamSettingItemWidget(Context context) {
        this(context,null);
    }

    public CamSettingItemWidget(Context context,  AttributeSet attrs) {
        super(context, attrs);
        // Inflates with this view as parent, so the findViewById calls below search the inflated
        // children; each id must exist in that layout, or the field is null and its setter fails.
        View.inflate(context, R.layout.view_sjcamcore_settings_item,this);
        mTvTitle = (TextView) findViewById(R.id.tv_title);
        mTvDesc = (TextView) findViewById(R.id.tv_desc);
        mSwSwitch = (Switch) findViewById(R.id.sw_switch);
        mMoreArrow = findViewById(R.id.iv_next_arrow);
        setClickable(true);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                System.out.println("==============tvtv");
            }
        });
    }

    public void setTitle(String title){
        mTvTitle.setText(title);
    }
    public void setDesc(String desc){
        mTvDesc.setText(desc);
    }
    public void setChecked(boolean checked){
        mSwSwitch.setChecked(checked);
    }
    public void setShowStyle(int style){
        // Hides all three optional views first, so a change of style never leaves a view from the
        // previous style showing.
        mTvDesc.setVisibility(GONE);
        mSwSwitch.setVisibility(GONE);
        mMoreArrow.setVisibility(GONE);
        // For example, SHOW_STYLE_MORE shows the description and the arrow, SHOW_STYLE_SWITCH
        // shows only the switch, and SHOW_STYLE_EX_DATA shows only the description.
        switch (style){
            case SHOW_STYLE_EX_DATA:
                mTvDesc.setVisibility(VISIBLE);
                break;
            case SHOW_STYLE_MORE:
                mTvDesc.setVisibility(VISIBLE);
                mMoreArrow.setVisibility(VISIBLE);
                break;
            case SHOW_STYLE_SWITCH:
                mSwSwitch.setVisibility(VISIBLE);
                break;
            // Normal style and any unknown value leave only the title visible.
            case SHOW_STYLE_NORMAL:
            default:
                break;
        }
    }
}

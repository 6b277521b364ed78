/*
 * Shows a battery icon for a level from 0 to 4 and a fallback icon, ic_battery_c, for any other
 * value.
 */
package com.melvevex.camera.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.melvevex.camera.R;

@SuppressLint("AppCompatCustomView")
public class CamBatteryWidget extends ImageView{

    /**
     * Starts at -2, so the first call with any other level always sets an image.
     */
    private int mLastLevel = -2 ;

    public CamBatteryWidget(Context context) {
        super(context);
    }

    public CamBatteryWidget(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBatteryLevel(int level){
        // Repeated calls with the same level, such as 3 then 3, set the image only once.
        if(mLastLevel == level) return;
        // Fallback for levels outside 0 to 4, for example -1 or 5.
        int res = R.mipmap.ic_battery_c ;
        switch (level){
            case 0: res = R.mipmap.ic_battery_0 ; break;
            case 1: res = R.mipmap.ic_battery_1 ; break;
            case 2: res = R.mipmap.ic_battery_2 ; break;
            case 3: res = R.mipmap.ic_battery_3 ; break;
            case 4: res = R.mipmap.ic_battery_4 ; break;
        }
        setImageResource(res);
        mLastLevel = level ;
    }
}

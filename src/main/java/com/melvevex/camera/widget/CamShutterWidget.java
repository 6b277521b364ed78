/*
 * A shutter button image whose drawable depends on photo or record mode and whose running state is
 * held in the view's selected flag, so drawables that react to the selected state can show it. New
 * widgets start in record mode.
 */
package com.melvevex.camera.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.melvevex.camera.R;

@SuppressLint("AppCompatCustomView")
public class CamShutterWidget extends ImageView {

    public static final int MODE_PHOTO = 1 ;
    public static final int MODE_RECORDE = 2 ;
    private int mMode ;

    public CamShutterWidget(Context context) {
        this(context, null);
    }

    public CamShutterWidget(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        changeMode(MODE_RECORDE);
    }

    public void start(){
        status(true);
    }

    public void stop(){
        status(false);
    }

    public boolean isStart(){
        // There is no separate field: a setSelected call made from elsewhere also changes what
        // this returns.
        return isSelected();
    }

    public void status(boolean isStart){
        setSelected(isStart);
    }

    public void changeMode(int mode){
        mMode = mode ;
        // Any mode other than MODE_PHOTO, unknown values included, gets the record drawable.
        setImageResource(getMode() == MODE_PHOTO ? R.drawable.take_photo_style : R.drawable.record_style);
    }

    public int getMode(){
        return mMode;
    }

}

/*
 * An ImageView that tells an optional PhotoViewAttacher to update whenever a new drawable or
 * resource is set, so the attacher's zoom and pan state follows the new image. The attacher is
 * given after construction through setAttacher; until then, images are set without any update.
 */
package com.melvevex.camera.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.ImageView;

import uk.co.senab.photoview.PhotoViewAttacher;

@SuppressLint("AppCompatCustomView")
public class AttacherImageView extends ImageView {

    private PhotoViewAttacher mAttacher ;

    public AttacherImageView(Context context) {
        super(context);
    }

    public AttacherImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAttacher(PhotoViewAttacher attacher) {
        mAttacher = attacher;
    }

    @Override
    public void setImageDrawable(@Nullable Drawable drawable) {
        super.setImageDrawable(drawable);
        // Null until setAttacher is called, which may happen after the first image is set.
        if (mAttacher != null) {
            mAttacher.update();
        }
    }

    @Override
    public void setImageResource(@DrawableRes int resId) {
        super.setImageResource(resId);
        if (mAttacher != null) {
            mAttacher.update();
        }
    }
}

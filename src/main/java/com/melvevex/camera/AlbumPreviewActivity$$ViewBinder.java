/*
 * Binds the preview screen's toolbar, pager and delete icon to the activity's fields by id. Taps
 * on the delete icon reach onViewClicked through a debouncing listener, which drops taps that come
 * too close together. unbind nulls the three fields but leaves the click listener on the view.
 */
package com.melvevex.camera;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

public class AlbumPreviewActivity$$ViewBinder<T extends AlbumPreviewActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.toolbar, "field 'mToolbar'");
    target.mToolbar = finder.castView(view, R.id.toolbar, "field 'mToolbar'");
    view = finder.findRequiredView(source, R.id.vpager, "field 'mVpager'");
    target.mVpager = finder.castView(view, R.id.vpager, "field 'mVpager'");
    // The description names both the field and the method, so an error for a missing view covers
    // both uses.
    view = finder.findRequiredView(source, R.id.iv_delete, "field 'mIvDelete' and method 'onViewClicked'");
    target.mIvDelete = finder.castView(view, R.id.iv_delete, "field 'mIvDelete'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View clickedView) {
          target.onViewClicked();
        }
      });
  }

  @Override public void unbind(T target) {
    target.mToolbar = null;
    target.mVpager = null;
    target.mIvDelete = null;
  }
}

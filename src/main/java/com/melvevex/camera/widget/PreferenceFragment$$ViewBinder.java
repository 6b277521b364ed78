/*
 * Butter Knife binder that fills PreferenceFragment's mTvVersion and mSubUse from a view tree and
 * sends taps on mSubUse to onViewClicked. unbind clears both fields after the view is destroyed.
 */
package com.melvevex.camera.widget;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.melvevex.camera.R;

// Generated code from Butter Knife. Do not modify!
public class PreferenceFragment$$ViewBinder<T extends com.melvevex.camera.widget.PreferenceFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the given field description when the id is not in the tree.
    view = finder.findRequiredView(source, R.id.tv_version, "field 'mTvVersion'");
    target.mTvVersion = finder.castView(view, R.id.tv_version, "field 'mTvVersion'");
    view = finder.findRequiredView(source, R.id.sub_use, "field 'mSubUse' and method 'onViewClicked'");
    target.mSubUse = finder.castView(view, R.id.sub_use, "field 'mSubUse'");
    // The debouncing listener drops repeated clicks that come too quickly.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
  }

  @Override
  public void unbind(T target) {
    target.mTvVersion = null;
    target.mSubUse = null;
  }
}

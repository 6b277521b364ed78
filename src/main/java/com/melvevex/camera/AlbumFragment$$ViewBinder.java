/*
 * Looks up the tab layout and the view pager in the given source by id and casts them into the
 * fragment's fields. A missing view makes findRequiredView fail with the quoted field name. unbind
 * sets both fields back to null.
 */
package com.melvevex.camera;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.ButterKnife;

public class AlbumFragment$$ViewBinder<T extends AlbumFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tablayout, "field 'mTablayout'");
    target.mTablayout = finder.castView(view, R.id.tablayout, "field 'mTablayout'");
    view = finder.findRequiredView(source, R.id.vpager, "field 'mVpager'");
    target.mVpager = finder.castView(view, R.id.vpager, "field 'mVpager'");
  }

  @Override public void unbind(T target) {
    target.mTablayout = null;
    target.mVpager = null;
  }
}

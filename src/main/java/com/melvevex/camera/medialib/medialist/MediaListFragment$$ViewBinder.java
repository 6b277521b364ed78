/*
 * Connects a MediaListFragment to its inflated layout. bind finds four required views by id and
 * casts the swipe layout and the recycler view to their field types. It also gives the download
 * and delete buttons click listeners that both forward to the fragment's single onClick. unbind
 * clears the four view fields and leaves the click listeners on the views.
 */
package com.melvevex.camera.medialib.medialist;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.melvevex.camera.R;

public class MediaListFragment$$ViewBinder<T extends com.melvevex.camera.medialib.medialist.MediaListFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The quoted field or method name labels each lookup for error reporting when the id is
    // absent.
    view = finder.findRequiredView(source, R.id.swiperefreshlayout, "field 'mSwipeRefreshLayout'");
    target.mSwipeRefreshLayout = finder.castView(view, R.id.swiperefreshlayout, "field 'mSwipeRefreshLayout'");
    view = finder.findRequiredView(source, R.id.recyclerview, "field 'mRecyclerView'");
    target.mRecyclerView = finder.castView(view, R.id.recyclerview, "field 'mRecyclerView'");
    view = finder.findRequiredView(source, R.id.empty_view, "field 'mEmptyView'");
    // mEmptyView and mBottomView are declared as plain View, so no cast is needed.
    target.mEmptyView = view;
    view = finder.findRequiredView(source, R.id.fl_toolbar, "field 'mBottomView'");
    target.mBottomView = view;
    view = finder.findRequiredView(source, R.id.ib_download, "method 'onClick'");
    // The debouncing listener filters out rapid repeat clicks before doClick runs.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.ib_delete, "method 'onClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  public void unbind(T target) {
    // Only the view fields are cleared here.
    target.mSwipeRefreshLayout = null;
    target.mRecyclerView = null;
    target.mEmptyView = null;
    target.mBottomView = null;
  }
}

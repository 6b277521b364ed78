/*
 * Album screen that inflates its layout, binds the tab layout and pager, and links them through a
 * pager adapter built on the child fragment manager. Binding happens in onViewCreated and is
 * undone in onDestroyView, so the view fields can only be used between those two callbacks.
 */
package com.melvevex.camera;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.melvevex.camera.widget.adapter.AlbumPagerAdapter;

public class AlbumFragment extends Fragment {
    @Bind(R.id.tablayout)
    TabLayout mTablayout;
    @Bind(R.id.vpager)
    ViewPager mVpager;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.frg_album, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ButterKnife.bind(this, view);
        AlbumPagerAdapter adapter = new AlbumPagerAdapter(getChildFragmentManager(), getContext());
        mVpager.setAdapter(adapter);
        // Runs after setAdapter so the tabs are built from the adapter that is now set.
        mTablayout.setupWithViewPager(mVpager);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.unbind(this);
    }

}

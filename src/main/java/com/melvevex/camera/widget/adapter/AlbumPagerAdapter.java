/*
 * Builds the album's two pages. Position 0 gets an image-type sub-fragment and the photos title.
 * Any other position gets the video type and the videos title. The context is kept only to resolve
 * those titles.
 */
package com.melvevex.camera.widget.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.melvevex.camera.R;
import com.melvevex.camera.model.AlbumItemModel;
import com.melvevex.camera.widget.AlbumSubFragment;

/** The album's two tabs: photos, then videos. */
public class AlbumPagerAdapter extends FragmentPagerAdapter {

    private final Context mContext;

    public AlbumPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        mContext = context;
    }

    @Override
    public Fragment getItem(int position) {
        return AlbumSubFragment.newFragment(position == 0 ? AlbumItemModel.TYPE_IMAGE : AlbumItemModel.TYPE_VIDEO);
    }

    @Override
    public int getCount() {
        // Fixed at 2, so the pager asks only for positions 0 and 1. That is why each ternary
        // treats anything but 0 as the videos page.
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mContext.getString(position == 0 ? R.string.album_photos : R.string.album_videos);
    }
}

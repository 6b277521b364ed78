/*
 * Shows a two-tab pager of MediaListFragment, photos first, and keeps mFragments pointing at the
 * live fragments, so the toolbar, page changes and the camera's disconnect can reach them.
 * setChoosing tells the shown fragment and then the toolbar. The fragments report selection counts
 * back through onSelectedChange. The activity registers itself as the camera's disconnect listener
 * in onCreate and removes itself in onDestroy.
 */
package com.melvevex.camera.medialib.medialist;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.melvevex.camera.R;
import com.melvevex.camera.core.SJCamManager;
import com.melvevex.camera.core.SJCamera;
import com.melvevex.camera.core.callback.OnCameraDisconnectListener;

/**
 * The camera's files: a photos tab and a videos tab of MediaListFragment. The toolbar's menu item
 * enters and leaves the select mode of the shown tab; while selecting, the title shows the count.
 */
public class MediaListActivity extends AppCompatActivity implements MediaListFragment.OnFragmentInteractionListener,
        OnCameraDisconnectListener {

    private final MediaListFragment[] mFragments = new MediaListFragment[2];
    private Toolbar mToolbar;
    private ViewPager mViewPager;
    private MenuItem mSelectItem;
    private boolean mChoosing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_list);
        mToolbar = findViewById(R.id.toolbar);
        mViewPager = findViewById(R.id.vpager);
        TabLayout tabLayout = findViewById(R.id.tablayout);

        mToolbar.setTitle(R.string.media_title);
        mToolbar.inflateMenu(R.menu.menu_media_list);
        mSelectItem = mToolbar.getMenu().findItem(R.id.menu_media_select);
        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The one menu item toggles select mode on the shown tab.
                setChoosing(!mChoosing);
                return true;
            }
        });

        mViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return MediaListFragment.newInstance(position == 0 ? MediaListFragment.PHOTO_TYPE : MediaListFragment.VIDEO_TYPE);
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                MediaListFragment fragment = (MediaListFragment) super.instantiateItem(container, position);
                // Fragments are recorded here, not in getItem, because FragmentPagerAdapter reuses
                // a fragment it already holds, e.g. after the activity is recreated, and then
                // never calls getItem.
                mFragments[position] = fragment;
                return fragment;
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(position == 0 ? R.string.media_photo : R.string.media_video);
            }
        });
        tabLayout.setupWithViewPager(mViewPager);
        // Select mode belongs to one tab: switching tabs leaves it.
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            // Index of the page shown before the change; it starts at 0, the photos tab the pager
            // opens on.
            private int mLast;

            @Override
            public void onPageSelected(int position) {
                // Only the tab being left is told to quit select mode, and only if select mode was
                // on.
                if (mChoosing && mFragments[mLast] != null) {
                    mFragments[mLast].canChoose(false);
                }
                // The toolbar is reset even when nothing was being selected.
                showChoosing(false);
                mLast = position;
            }
        });

        SJCamera camera = SJCamManager.getCamera();
        if (camera != null) {
            camera.addCameraDisconnectListener(this);
        }
    }

    private void setChoosing(boolean choosing) {
        MediaListFragment fragment = mFragments[mViewPager.getCurrentItem()];
        // Until the shown tab's fragment exists and has its view, a tap on the menu item changes
        // nothing.
        if (fragment == null || fragment.getView() == null) {
            return;
        }
        fragment.canChoose(choosing);
        showChoosing(choosing);
    }

    private void showChoosing(boolean choosing) {
        mChoosing = choosing;
        mSelectItem.setTitle(choosing ? R.string.cancel : R.string.media_select);
        if (choosing) {
            // Selection starts empty, so the title starts at a count of 0.
            mToolbar.setTitle(getString(R.string.media_selected_count, 0));
        } else {
            mToolbar.setTitle(R.string.media_title);
        }
    }

    @Override
    public void onSelectedChange(int selectedCount, boolean hasOperation) {
        // After a download or delete the fragment has left select mode itself.
        if (hasOperation) {
            showChoosing(false);
        } else {
            // Otherwise only the count changes, e.g. it becomes 3 once three files are picked.
            mToolbar.setTitle(getString(R.string.media_selected_count, selectedCount));
        }
    }

    @Override
    public void onPreviewChange(boolean previewing) {
    }

    @Override
    public void onDownloadStatusChange(boolean isDownloading) {
    }

    @Override
    public void onCameraDisconnectListener() {
        for (MediaListFragment fragment : mFragments) {
            if (fragment != null && fragment.getView() != null) {
                // Every tab that has a view is told, so the tab not shown learns of it too.
                fragment.disconnectFormCamera();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SJCamera camera = SJCamManager.getCamera();
        if (camera != null) {
            camera.removeCameraDisconnectListener(this);
        }
    }
}

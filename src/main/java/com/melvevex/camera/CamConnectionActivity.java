/*
 * Hosts three sections in one container, switched by the bottom tab strip. onCreate wires the tab
 * listener and selects index 0, which leads through onTabSelect to showFragment. showFragment
 * finds each section by its TAGS tag, adds the chosen one the first time through onCreateFragment,
 * shows it on later visits, and hides every other one in the same transaction. It then switches
 * the title view to the same index. A single index picks the tag, the fragment and the title, so
 * the order of TAGS, of onCreateFragment's cases and of the tab strip must stay in step.
 */
package com.melvevex.camera;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.melvevex.camera.widget.ConnectFragment;
import com.melvevex.camera.widget.CustomViewSwitcher;
import com.melvevex.camera.widget.FragmentNavigatorAdapter;
import com.melvevex.camera.widget.PreferenceFragment;
import com.melvevex.camera.widget.SimpleTabLinearLayout;

/**
 * Launcher and connection screen: the connect, album and app settings sections, one shown at a
 * time, chosen with the bottom tabs. Also where a camera reset (event 18) returns to.
 */
public class CamConnectionActivity extends AppCompatActivity implements FragmentNavigatorAdapter,
        SimpleTabLinearLayout.TabSelectListener {
    /**
     * Position i is the tag used both to find and to add section i, so the order here must match
     * onCreateFragment's cases (0 connect, 1 album, 2 preference).
     */
    private static final String[] TAGS = {"connect", "album", "preference"};
    private SimpleTabLinearLayout mTabs;
    private CustomViewSwitcher mTitles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cam_connection);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        mTitles = (CustomViewSwitcher) findViewById(R.id.vs_title);
        mTabs = (SimpleTabLinearLayout) findViewById(R.id.tab_sections);
        // Registered before the first selection, so that selecting index 0 can reach onTabSelect
        // and show the first section.
        mTabs.setTabSelectListener(this);
        mTabs.setSelectTabForIndex(0);
    }

    @Override
    public void onTabSelect(View tab) {
        // The tab's view id is mapped back to its position in the strip, and that position is used
        // directly as the section index.
        showFragment(mTabs.getIndexForID(tab.getId()));
    }

    /** Shows the section at index (created on first use) and hides the others. */
    private void showFragment(int index) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Sections are found by tag rather than kept in fields, so a fragment the manager already
        // holds is reused instead of added twice; sections are hidden, not removed, so each keeps
        // its state when the user switches back.
        for (int i = 0; i < getCount(); i++) {
            Fragment fragment = fm.findFragmentByTag(getTag(i));
            if (i == index && fragment == null) {
                ft.add(R.id.fl_container, onCreateFragment(i), getTag(i));
            } else if (i == index) {
                ft.show(fragment);
            } else if (fragment != null) {
                ft.hide(fragment);
            }
        }
        // One commit applies the add or show and all the hides together; commit is asynchronous,
        // so the section appears after this method returns.
        ft.commit();
        // The title views are switched by the same index, so they must be in the same order as
        // TAGS.
        mTitles.switchChildView(index);
    }

    @Override
    public Fragment onCreateFragment(int index) {
        switch (index) {
            case 1:
                return new AlbumFragment();
            case 2:
                return new PreferenceFragment();
            // Any index other than 1 and 2, including 0, gives the connect section.
            default:
                return new ConnectFragment();
        }
    }

    @Override
    public int getCount() {
        return TAGS.length;
    }

    @Override
    public String getTag(int index) {
        return TAGS[index];
    }
}

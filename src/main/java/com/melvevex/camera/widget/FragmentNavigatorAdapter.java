/*
 * Describes the pages for a navigator: their count, and a fragment and a tag for each index.
 */
package com.melvevex.camera.widget;

import android.support.v4.app.Fragment;

public interface FragmentNavigatorAdapter {

    Fragment onCreateFragment(int index);

    int getCount();

    String getTag(int index);
}

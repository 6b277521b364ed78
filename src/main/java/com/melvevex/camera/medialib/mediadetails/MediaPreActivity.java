/*
 * Shows each photo of the intent's list as a zoomable page, starting at the given index, with a
 * one-based position in the toolbar. After a confirmation, the delete button asks the connected
 * camera to delete the shown file. On success the file moves from mDatas to mDeleted, the result
 * is rewritten and the pages and title are refreshed. Deleting the last photo closes the activity.
 */
package com.melvevex.camera.medialib.mediadetails;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.melvevex.camera.R;
import com.melvevex.camera.core.SJCamManager;
import com.melvevex.camera.core.SJCamResponse;
import com.melvevex.camera.core.SJCamera;
import com.melvevex.camera.core.callback.SJCamResponseListener;
import com.melvevex.camera.model.MediaModel;

import java.util.ArrayList;

import uk.co.senab.photoview.PhotoView;

/**
 * Swipes through the camera's photos (EXTRA_LIST from EXTRA_INDEX) and deletes the shown one from
 * the camera. The result is 1 with EXTRA_DELETE, the files deleted here.
 */
public class MediaPreActivity extends AppCompatActivity {

    public static final String EXTRA_LIST = "EXTRA_LIST";
    public static final String EXTRA_INDEX = "EXTRA_INDEX";
    public static final String EXTRA_SJ8PRO = "EXTRA_SJ8PRO";
    public static final String EXTRA_DELETE = "EXTRA_DELETE";

    private Toolbar mToolbar;
    private ViewPager mViewPager;
    private ArrayList<MediaModel> mDatas;
    /**
     * Files deleted in this session, returned under EXTRA_DELETE.
     */
    private final ArrayList<MediaModel> mDeleted = new ArrayList<>();
    private boolean mSJ8Pro;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_pre);
        mToolbar = findViewById(R.id.toolbar);
        mViewPager = findViewById(R.id.vpager);
        mDatas = getIntent().getParcelableArrayListExtra(EXTRA_LIST);
        mSJ8Pro = getIntent().getBooleanExtra(EXTRA_SJ8PRO, false);
        // Without a list there is nothing to page through, so the activity closes at once.
        if (mDatas == null || mDatas.isEmpty()) {
            finish();
            return;
        }
        mViewPager.setAdapter(new PreAdapter());
        // EXTRA_INDEX defaults to 0, the first photo.
        mViewPager.setCurrentItem(getIntent().getIntExtra(EXTRA_INDEX, 0));
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                syncTitle();
            }
        });
        syncTitle();
        findViewById(R.id.ib_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(MediaPreActivity.this).setMessage(R.string.delete_file_tips)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteCurrent();
                            }
                        }).show();
            }
        });
    }

    private void syncTitle() {
        // One-based, e.g. the third of ten photos reads 3/10.
        mToolbar.setTitle((mViewPager.getCurrentItem() + 1) + "/" + mDatas.size());
    }

    private void deleteCurrent() {
        SJCamera camera = SJCamManager.getCamera();
        // With no connected camera the confirmed delete does nothing, not even a toast.
        if (camera == null) {
            return;
        }
        // The file is captured when the delete starts, so the answer removes that file even if the
        // user has swiped on meanwhile.
        final MediaModel media = mDatas.get(mViewPager.getCurrentItem());
        camera.deleteMediaFile(media.getPath(), new SJCamResponseListener<SJCamResponse>() {
            @Override
            public void onResponseSuccess(SJCamResponse response) {
                if (response == null || !response.isSuccess()) {
                    onResponseError();
                    return;
                }
                mDatas.remove(media);
                mDeleted.add(media);
                // The result is set after every deletion, so the caller gets all files deleted so
                // far whenever the activity ends.
                setResult(1, new Intent().putParcelableArrayListExtra(EXTRA_DELETE, mDeleted));
                if (mDatas.isEmpty()) {
                    finish();
                    return;
                }
                // Because getItemPosition always answers POSITION_NONE, this rebuilds every page
                // from the shortened mDatas.
                mViewPager.getAdapter().notifyDataSetChanged();
                syncTitle();
            }

            @Override
            public void onResponseError() {
                Toast.makeText(MediaPreActivity.this, R.string.media_delete_failed, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** A downloaded photo is shown from its local file; the SJ8 Pro's only by its thumbnail. */
    private String imageOf(MediaModel media) {
        if (media.isDownloaded()) {
            return media.getLocalPath();
        }
        // Photos not yet downloaded from other cameras load straight from their camera path.
        return mSJ8Pro ? media.getThumbUrl() : media.getPath();
    }

    private class PreAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return mDatas.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            PhotoView photoView = new PhotoView(container.getContext());
            MediaModel media = mDatas.get(position);
            // dontAnimate keeps Glide from fading the image in.
            Glide.with(MediaPreActivity.this).load(imageOf(media)).dontAnimate().into(photoView);
            container.addView(photoView);
            return photoView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // Pages of deleted files are dropped; the others are rebuilt at their new places.
            return POSITION_NONE;
        }
    }
}

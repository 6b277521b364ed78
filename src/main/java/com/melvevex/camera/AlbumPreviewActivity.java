/*
 * Pages through a list of album items passed in an intent, with the title showing the 1-based page
 * and the total, plus delete, share and video playback. open packs the list and start position;
 * onCreate reads them back, builds the adapter and keeps the title in step with page changes.
 * Deleting asks for confirmation and removes the item from the list. It then deletes the file
 * directly before Android 11, or through MediaStorage from Android 11 on, rescans the path and
 * closes the screen once the list is empty.
 */
package com.melvevex.camera;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.melvevex.camera.model.AlbumItemModel;
import com.melvevex.camera.utils.FileUtils;
import com.melvevex.camera.utils.MediaStorage;
import com.melvevex.camera.utils.ToastUtils;
import com.melvevex.camera.widget.adapter.AlbumPreviewPagerAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class AlbumPreviewActivity extends AppCompatActivity implements Toolbar.OnMenuItemClickListener,
        AlbumPreviewPagerAdapter.OnAlbumPreviewItemClickListener {

    @Bind(R.id.toolbar)
    Toolbar mToolbar;
    @Bind(R.id.vpager)
    ViewPager mVpager;
    @Bind(R.id.iv_delete)
    ImageView mIvDelete;

    /**
     * Extra keys shared by open and onCreate; both sides must use the same strings.
     */
    private static final String ARG_DATA = "data";
    private static final String ARG_POSITION = "position";
    private String TAG = getClass().getSimpleName();
    /**
     * Items read from the intent; the pager's current index selects from this list for delete,
     * share and taps.
     */
    private List<AlbumItemModel> mDatas;
    private AlbumPreviewPagerAdapter mAdapter;

    /**
     * The cast needs data to be an ArrayList of Parcelable items; any other List type throws
     * ClassCastException here. position is 0-based.
     */
    public static void open(Context context, List<AlbumItemModel> data, int position) {
        Intent intent = new Intent(context, AlbumPreviewActivity.class);
        intent.putParcelableArrayListExtra(ARG_DATA, (ArrayList<? extends Parcelable>) data);
        intent.putExtra(ARG_POSITION, position);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_preview);
        ButterKnife.bind(this);
        setSupportActionBar(mToolbar);
        // getSupportActionBar is non-null here because setSupportActionBar ran just before.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mToolbar.setOnMenuItemClickListener(this);
        Intent intent = getIntent();
        // With no intent there is nothing to show, so the screen closes before the pager is
        // touched.
        if (intent == null) {
            Log.e(TAG, "Intent is empty!!!");
            finish();
            return;
        }
        mDatas = intent.getParcelableArrayListExtra(ARG_DATA);
        // The title is set only for a non-empty list; a 0-based position becomes the shown number,
        // e.g. position 2 of 5 items shows 3/5.
        if (mDatas != null && mDatas.size() > 0) {
            mDatas.get(0).isVideo();
            syncTitle(intent.getIntExtra(ARG_POSITION, 0) + 1);
        }
        int position = intent.getIntExtra(ARG_POSITION, 0);
        mAdapter = new AlbumPreviewPagerAdapter(mDatas, this);
        mVpager.setAdapter(mAdapter);
        // The page listener is added only after this call, so this jump doesn't reach it, which is
        // why the first title is set above.
        mVpager.setCurrentItem(position);
        mVpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                syncTitle(position + 1);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }


    /**
     * position is 1-based; the total is read from mDatas at call time, so after a delete it counts
     * the smaller list.
     */
    private void syncTitle(int position) {
        setTitle(position + "/" + mDatas.size());
    }

    @OnClick(R.id.iv_delete)
    public void onViewClicked() {
        // Cancel has no listener, so it only closes the dialog; only OK reaches deleteCurrentItem.
        new AlertDialog.Builder(this).setMessage(R.string.delete_file_tips)
                .setNegativeButton(R.string.dialog_cancel, null).
                setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteCurrentItem();
                    }
                }).show();
    }

    private void deleteCurrentItem() {
        // The item leaves the list and the adapter is refreshed before the file is touched, so the
        // page goes away whatever the file deletion does.
        int curPosition = mVpager.getCurrentItem();
        AlbumItemModel model = mDatas.get(curPosition);
        final String path = model.getPath();
        mDatas.remove(curPosition);
        mAdapter.notifyDataSetChanged();
        // The title is recomputed from the page the pager now shows, e.g. removing one of 3 items
        // gives a total of 2; with no items left the title stays unchanged.
        if (mDatas.size() > 0) syncTitle(mVpager.getCurrentItem() + 1);
        // Below Android 11 the file is deleted directly and the rescan runs without checking the
        // result.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            FileUtils.delete(path);
            MediaScannerConnection.scanFile(this, new String[]{path}, null, null);
            MediaScanTask.refresh();
            // The screen closes at once when the last item is gone.
            if (mDatas.size() == 0) finish();
        } else {
            // From Android 11 on the delete goes through MediaStorage with a one-item list and
            // finishes in the callback.
            List<AlbumItemModel> list = new ArrayList<>();
            list.add(model);
            // Only a successful delete rescans the path; either way the screen closes once no items
            // remain.
            MediaStorage.INSTANCE.delete(this, list, new Function1<Boolean, Unit>() {
                @Override
                public Unit invoke(Boolean isSuccess) {
                    if (isSuccess) {
                        MediaScannerConnection.scanFile(AlbumPreviewActivity.this, new String[]{path}, null, null);
                        MediaScanTask.refresh();
                    }
                    if (mDatas.size() == 0) finish();
                    // Returning null satisfies the Unit return type of the function interface when
                    // called from Java.
                    return null;
                }
            });
        }


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_album_share, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Every menu click returns true, so clicks are consumed even for ids other than share.
        if (item.getItemId() == R.id.menu_share) {
            AlbumItemModel model = mDatas.get(mVpager.getCurrentItem());
            shareContent(model.isImage(), model.getPath());
        }
        return true;
    }

    private void shareContent(boolean isImg, String path) {
        String mimeType = isImg ? "image/*" : "video/*";
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType);
        // From Android N on, a file URI can't be passed to other apps, so a MediaStore content URI
        // found by path is sent with a read grant; if no row matches, the stream extra is null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri uri = getUri(getContentResolver(), path);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        }
        // The chooser gets an empty title.
        this.startActivity(Intent.createChooser(intent, ""));
    }


    /**
     * Finds the row in the external files collection whose DATA column equals picPath and builds
     * its content URI from the _ID, e.g. id 42 gives the collection URI with /42 appended. Only
     * the first match is used; no match or any query error returns null.
     */
    public Uri getUri(ContentResolver contentResolver, String picPath) {
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(MediaStore.Files.getContentUri("external"), new String[]{MediaStore.Images.Media._ID},
                    MediaStore.Images.Media.DATA + "=?", new String[]{picPath}, null);
            if (cursor != null && cursor.moveToFirst()) {
                int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                Uri baseUri = MediaStore.Files.getContentUri("external");
                return Uri.withAppendedPath(baseUri, id + "");
            }
        } catch (Exception e) {
            // lookup failures fall through to a null result
        } finally {
            // The cursor is closed on every path, including the early return inside the try.
            if (cursor != null)
                cursor.close();
        }
        return null;
    }


    /**
     * Opens the video at path in another app via ACTION_VIEW; any exception, including no app to
     * handle it, is printed and shown as a toast.
     */
    public void playVideoForSys(String path) {
        try {
            File file = new File(path);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // getUriForFile throws if this authority or the file's location isn't configured
                // for the provider. The catch below then tells the user that the video can't play.
                Uri contentUri = FileProvider.getUriForFile(this, "com.imback.camera.fileProvider", file);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.putExtra(Intent.EXTRA_STREAM, contentUri);
                // setDataAndType sets the URI the viewer opens; the stream extra carries the same
                // URI.
                intent.setDataAndType(contentUri, "video/*");
            } else {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setDataAndType(Uri.fromFile(file), "video/*");
            }
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.show(this, R.string.media_play_failed);
        }
    }

    @Override
    public void onAlbumPreviewItemClick(int position) {
        AlbumItemModel model = mDatas.get(position);
        if (model.isVideo()) playVideoForSys(model.getPath());
    }

}

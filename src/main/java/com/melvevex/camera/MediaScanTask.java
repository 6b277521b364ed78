package com.melvevex.camera;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.melvevex.camera.model.AlbumItemModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Lists the files of one type (AlbumItemModel.TYPE_IMAGE / TYPE_VIDEO) in a folder, newest first,
 * each with its media-store Uri when the media store has indexed it.
 */
public class MediaScanTask extends AsyncTask<Void, Void, List<AlbumItemModel>> {

    public interface CallBack {
        void onScanResultCallback(List<AlbumItemModel> items);
    }

    private static volatile boolean sRefresh;

    private final Context mContext;
    private final String mPath;
    private final int mType;
    private CallBack mCallBack;

    public MediaScanTask(Context context, String path, int type) {
        mContext = context.getApplicationContext();
        mPath = path;
        mType = type;
    }

    /** The folder changed (download or delete): pages scan again when they next start. */
    public static void refresh() {
        sRefresh = true;
    }

    public static boolean isRefresh() {
        return sRefresh;
    }

    public void setResultCallback(CallBack callBack) {
        mCallBack = callBack;
    }

    /** AlbumItemModel type of a file name by its extension, 0 for other files. */
    static int typeOf(String name) {
        String n = name.toLowerCase(Locale.US);
        if (n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".png")) return AlbumItemModel.TYPE_IMAGE;
        if (n.endsWith(".mp4") || n.endsWith(".mov")) return AlbumItemModel.TYPE_VIDEO;
        return 0;
    }

    @Override
    protected List<AlbumItemModel> doInBackground(Void... voids) {
        List<AlbumItemModel> list = new ArrayList<>();
        File[] files = new File(mPath).listFiles();
        if (files == null) return list;
        Map<String, Uri> uris = queryUris();
        for (File file : files) {
            if (file.isFile() && typeOf(file.getName()) == mType) {
                String path = file.getAbsolutePath();
                list.add(new AlbumItemModel(path, file.lastModified(), mType, uris.get(path)));
            }
        }
        Collections.sort(list, new Comparator<AlbumItemModel>() {
            @Override
            public int compare(AlbumItemModel a, AlbumItemModel b) {
                return Long.compare(b.getAddedDate(), a.getAddedDate());
            }
        });
        return list;
    }

    /** Media-store Uris of this type's rows in the folder, by path (a delete request needs them). */
    private Map<String, Uri> queryUris() {
        Map<String, Uri> map = new HashMap<>();
        Uri base = mType == AlbumItemModel.TYPE_IMAGE ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(base,
                    new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA},
                    MediaStore.MediaColumns.DATA + " LIKE ?", new String[]{mPath + File.separator + "%"}, null);
            while (cursor != null && cursor.moveToNext()) {
                map.put(cursor.getString(1), ContentUris.withAppendedId(base, cursor.getLong(0)));
            }
        } catch (Exception e) {
            // no media store: the items keep a null Uri
        } finally {
            if (cursor != null) cursor.close();
        }
        return map;
    }

    @Override
    protected void onPostExecute(List<AlbumItemModel> list) {
        sRefresh = false;
        if (mCallBack != null) mCallBack.onScanResultCallback(list);
    }
}

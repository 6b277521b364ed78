/*
 * Drives a media list screen for one camera. It asks the camera for a photo or video listing and
 * pushes the result to the view, queues downloads of items not yet stored locally, deletes remote
 * files one at a time on a background thread, and opens playback or preview screens. Downloads go
 * to one of two lazily created managers, chosen by isSJ8Pro. Both managers report back through
 * this presenter's OnSDownloadListener callbacks. The flags isCancelDownload, isCancelDelete and
 * isRelease are shared between the UI-facing calls and those callbacks or the delete thread, and
 * they decide whether results still reach the view.
 */
package com.melvevex.camera.medialib.medialist;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.melvevex.camera.R;
import com.melvevex.camera.amba.AmbaCamera;
import com.melvevex.camera.core.SJCamera;
import com.melvevex.camera.core.callback.SJCamResponseListener;
import com.melvevex.camera.medialib.download.SDownloadManager;
import com.melvevex.camera.medialib.download.SDownloadManagerSJ8Pro;
import com.melvevex.camera.medialib.mediadetails.MediaPreActivity;
import com.melvevex.camera.model.MediaModel;
import com.melvevex.camera.utils.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MediaPresenter implements MediaContract.Presenter, SDownloadManager.OnSDownloadListener {

    /**
     * Volatile because the delete thread reads it while release may set it to null, which is why
     * that thread copies it to a local and null-checks the copy before each call.
     */
    private volatile MediaContract.View mMediaView;
    private SJCamera mCamera;
    private SDownloadManager mDownloadManager;

    /**
     * Set by cancelDelete on the caller's thread and polled by the delete thread before each file,
     * so volatile makes the change visible there.
     */
    private volatile boolean isCancelDelete = false;
    /**
     * Reset to false by each downloadMedia and set true by cancelDownload; while true the three
     * download callbacks return without touching the view.
     */
    private boolean isCancelDownload = false;

    private SDownloadManagerSJ8Pro mDownloadManagerSJ8Pro;
    /**
     * Cached cast of mCamera, filled by the first isSJ8Pro call when the camera is an AmbaCamera;
     * it stays null for any other camera type.
     */
    private AmbaCamera mAmbaCamera;
    private boolean isRelease;

    public MediaPresenter(@NonNull SJCamera camera, @NonNull MediaContract.View mediaView) {
        mMediaView = mediaView;
        mCamera = camera;
        // The view is handed this presenter inside the constructor, so it can call back as soon as
        // construction ends.
        mMediaView.setPresenter(this);
    }

    @Override
    public void subscribe() {

    }

    @Override
    public void unsubscribe() {

    }

    /**
     * The callbacks of getMediaList and of the download managers check isRelease, so a listing or
     * download progress that arrives after release is dropped instead of reaching the cleared view.
     * A deletion under way goes on without reporting to the view.
     */
    @Override
    public void release() {
        isRelease = true;
        mMediaView = null;
    }

    @Override
    public void getMediaList(final int type) {
        // Without a view or camera the call returns before showLoading, so no loading state is
        // left open.
        if (mMediaView == null) {
            return;
        }
        if (mCamera == null) {
            return;
        }
        // Paired with showComplete in both callback branches, so the indicator is closed on a
        // list, an empty result or an error, unless release happened first.
        mMediaView.showLoading();
        // Any type other than PHOTO_TYPE is treated as video.
        SJCamera.MediaType mediaType = type == MediaListFragment.PHOTO_TYPE ? SJCamera.MediaType.PHOTO : SJCamera.MediaType.VIDEO;
        mCamera.getMediaList(mediaType, new SJCamResponseListener<List<MediaModel>>() {
            @Override
            public void onResponseSuccess(List<MediaModel> mediaModels) {
                if (isRelease) {
                    return;
                }
                // A null list and an empty list both go to showEmpty.
                if (mediaModels != null && mediaModels.size() > 0) {
                    mMediaView.showMediaList(mediaModels);
                } else {
                    mMediaView.showEmpty();
                }
                mMediaView.showComplete();
            }

            @Override
            public void onResponseError() {
                if (isRelease)
                    return;
                mMediaView.showErrorTips();
                mMediaView.showComplete();
            }
        });
    }

    /**
     * 下载文件
     *
     * @param sourceList
     */
    @Override
    public void downloadMedia(List<MediaModel> sourceList) {
        // Cleared before a manager is chosen, so a cancel from the previous batch no longer mutes
        // this batch's callbacks.
        isCancelDownload = false;
        if (isSJ8Pro()) {
            sJ8proDownFile(sourceList);
            return;
        }
        // Created once and reused; this presenter is registered as its listener only at creation.
        if (mDownloadManager == null) {
            mDownloadManager = new SDownloadManager();
            mDownloadManager.setDownloadListener(this);
        }
        mDownloadManager.reSet();
        // Only items not marked downloaded are queued, e.g. 5 selected with 2 already stored
        // locally gives 3 tasks. Tasks are only added here, while the SJ8Pro path below also calls
        // start.
        for (MediaModel media : sourceList) {
            if (!media.isDownloaded()) {
                String url = media.getPath();
                String localPath = media.getLocalPath();
                mDownloadManager.addTask(url, localPath);
            }
        }
    }

    /**
     * 取消下载
     */
    @Override
    public void cancelDownload() {
        if (mDownloadManager != null)
            mDownloadManager.cancelAllTask();
        if (mDownloadManagerSJ8Pro != null) {
            mDownloadManagerSJ8Pro.cancelAllTask();
        }
        // The view gets a finished report, progress 100 and done true, right away rather than
        // waiting for the managers.
        mMediaView.showMediaDownload("", 100, "", true);
        // Set after the cancel calls, so later progress or finish callbacks for the cancelled
        // batch are dropped.
        isCancelDownload = true;
    }

    /**
     * 删除文件
     *
     * @param deleteList 文件列表
     */
    @Override
    public void deleteMedia(final List<MediaModel> deleteList) {
        // Cleared before the thread starts, so a cancel left over from an earlier run does not
        // stop this one at once.
        isCancelDelete = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The total is read before the loop because iterator.remove shrinks the caller's
                // list, and the "count/size" label must keep the original total.
                int size = deleteList.size();
                count = 0;
                Iterator<MediaModel> iterator = deleteList.iterator();
                while (iterator.hasNext()) {
                    // Checked before each file, so the file being deleted always finishes; the
                    // view then gets a final report with no model and done true, e.g. "2/5".
                    if (isCancelDelete) {
                        MediaContract.View view = mMediaView;
                        if (view != null)
                            view.showMediaDelete(null, count + "/" + size, count, true);
                        break;
                    }
                    MediaModel media = iterator.next();
                    // A file the camera did not delete stays listed: the view gets no entry to
                    // remove for it.
                    boolean deleted = mCamera.deleteMediaFile(media.getPath());
                    iterator.remove();
                    count++;
                    // The last argument is true only for the final file, e.g. "3/3". After release
                    // the view is gone and is not told.
                    MediaContract.View view = mMediaView;
                    if (view != null)
                        view.showMediaDelete(deleted ? media : null, count + "/" + size, count, (count == size));
                    // A 50 ms pause follows every file, including the last.
                    SystemClock.sleep(50);
                }
            }
        }).start();
    }

    /**
     * Number of files handled in the current delete run; reset and advanced only by the delete
     * thread.
     */
    private int count = 0;

    /**
     * 取消删除
     */
    @Override
    public void cancelDelete() {
        // Takes effect only at the delete loop's next check, never in the middle of a file.
        isCancelDelete = true;
    }

    @Override
    public void openVideo(Context context, String videoPath) {
        // An empty path or a null context does nothing.
        if (!TextUtils.isEmpty(videoPath) && context != null)
            playVideoForSys(context, videoPath);
    }

    /**
     * 调用系统播放器播放视频
     *
     * @param context 上下文
     * @param videoUri 视频文件路径
     */
    public void playVideoForSys(Context context, String videoUri) {
        try {
            File saveFile = new File(videoUri);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The authority must match a provider declared by the app; a path outside that
                // provider's roots makes getUriForFile throw, which the catch below turns into a
                // toast.
                Uri contentUri = FileProvider.getUriForFile(context, "com.imback.camera.fileProvider", saveFile);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.putExtra(Intent.EXTRA_STREAM, contentUri);
                intent.setDataAndType(contentUri, "video/*");
            } else {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setDataAndType(Uri.fromFile(saveFile), "video/*");
            }
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.show(context, R.string.media_play_failed);
        }
    }

    /**
     * 跳转预览文件
     *
     * @param fragment  当前fragment
     * @param mediaList 当前文件列表
     * @param index     当前文件索引
     */
    @Override
    public void gotoPre(@NonNull final Context context, @NonNull Fragment fragment, @NonNull List<MediaModel> mediaList, int index) {
        Intent intent = new Intent(context, MediaPreActivity.class);
        // The cast requires the caller to pass an ArrayList; any other List type throws
        // ClassCastException here.
        intent.putParcelableArrayListExtra(MediaPreActivity.EXTRA_LIST, (ArrayList<? extends Parcelable>) mediaList);
        intent.putExtra(MediaPreActivity.EXTRA_INDEX, index);
        intent.putExtra(MediaPreActivity.EXTRA_SJ8PRO, isSJ8Pro());
        // Request code 1; the result returns to this fragment's onActivityResult.
        fragment.startActivityForResult(intent, 1);
    }

    /**
     * 文件下载更新
     *
     * @param current  当前序号
     * @param total    总数量
     * @param progress 进度
     */
    @Override
    public void onSDownload(int current, int total, int progress) {
        // Progress is ignored while the current batch is cancelled, and after release.
        if (isCancelDownload || isRelease) {
            return;
        }
        // Reports e.g. "2/5" with that file's progress and done false.
        mMediaView.showMediaDownload(current + "/" + total, progress, "", false);
    }

    /**
     * 单个文件下载完成
     *
     * @param fileName 文件名
     */
    @Override
    public void onSDownloadFinish(String fileName) {
        if (isCancelDownload || isRelease) {
            return;
        }
        // An empty counter and progress 100 with the finished file's name mark a single file as
        // done, but not the batch.
        mMediaView.showMediaDownload("", 100, fileName, false);
    }

    /**
     * 全部文件下载完成
     */
    @Override
    public void onAllDownloadFinish(int successCount, int errorCount, int totalCount) {
        if (isCancelDownload || isRelease) {
            return;
        }
        // The success and error counts are not forwarded; the view only gets the done signal.
        mMediaView.showMediaDownload("", 100, "", true);
    }

    private boolean isSJ8Pro() {
        if (mAmbaCamera == null && mCamera instanceof AmbaCamera) {
            mAmbaCamera = (AmbaCamera) mCamera;
        }
        return mAmbaCamera != null && mAmbaCamera.isSJ8Pro();
    }

    /**
     * SJ8pro下载文件
     */
    private void sJ8proDownFile(List<MediaModel> sourceList) {
        if (mDownloadManagerSJ8Pro == null) {
            mDownloadManagerSJ8Pro = new SDownloadManagerSJ8Pro();
            mDownloadManagerSJ8Pro.setDownloadListener(this);
        }
        mDownloadManagerSJ8Pro.reSet();
        // Tracks whether any task was queued, so the manager is started only when there is work,
        // e.g. all items already downloaded means no start.
        boolean needStart = false;
        for (MediaModel media : sourceList) {
            if (!media.isDownloaded()) {
                needStart = true;
                String url = media.getPath();
                String localPath = media.getLocalPath();
                mDownloadManagerSJ8Pro.addTask(url, localPath);
            }
        }
        if (needStart) {
            mDownloadManagerSJ8Pro.start();
        }
    }
}

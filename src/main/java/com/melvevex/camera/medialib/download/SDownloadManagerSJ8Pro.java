/*
 * Queues (url, local path) pairs with addTask and downloads them in order once start is called.
 * next takes the task at mCurrent, and finish counts it, advances mCurrent and calls next again,
 * until the queue ends or the connected camera is no longer an AmbaCamera. Every step of one file
 * is a callback or a delayed post on mHandler, and each carries the mRun value taken in next. A
 * callback whose value no longer matches mRun belongs to an earlier file or a cancelled run, and
 * it returns without acting. reSet also empties the queue and the counters.
 */
package com.melvevex.camera.medialib.download;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.melvevex.camera.amba.AmbaCamera;
import com.melvevex.camera.amba.DownBitmapEvent;
import com.melvevex.camera.core.SJCamManager;
import com.melvevex.camera.core.SJCamResponse;
import com.melvevex.camera.core.SJCamera;
import com.melvevex.camera.core.callback.SJCamResponseListener;
import com.melvevex.camera.medialib.ThumbnailsReceive;
import com.melvevex.camera.utils.EncryptUtils;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads through the Amba camera's own transfer, one file after another: getFile sends the file
 * on the data port, where a ThumbnailsReceive writes it to "<path>.part"; the camera's end
 * notification (DownBitmapEvent) gives its length and md5, and a file that matches is renamed to
 * its local path. Runs on the main thread; the listener is called there.
 */
public class SDownloadManagerSJ8Pro {
    private static final int PROGRESS_TIME = 200;
    private static final int END_TIMEOUT = 5000;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Each entry is {camera url, local path}, in download order.
     */
    private final List<String[]> mTasks = new ArrayList<>();
    private SDownloadManager.OnSDownloadListener mListener;
    private ThumbnailsReceive mReceive;
    /**
     * The ".part" file of the download in progress; null after a cancel.
     */
    private File mPart;
    /**
     * Length the camera reported in its getFile reply; 0 until then or when the reply has none.
     */
    private long mSize;
    /**
     * mCurrent is the index of the task in progress; mSuccess and mError count finished tasks.
     */
    private int mCurrent, mSuccess, mError;
    private boolean mRunning;
    // Bumped for each file and by cancelAllTask, so late answers about another file are dropped.
    private int mRun;

    public void setDownloadListener(SDownloadManager.OnSDownloadListener listener) {
        mListener = listener;
    }

    /** Stops the current run and forgets its tasks. */
    public void reSet() {
        cancelAllTask();
        mTasks.clear();
        // Without this, start after cancelAllTask resumes at mCurrent, retrying the cancelled
        // file, because a cancelled file is never counted.
        mCurrent = mSuccess = mError = 0;
    }

    public void addTask(String url, String localPath) {
        mTasks.add(new String[]{url, localPath});
    }

    public void start() {
        // A second start while a run is going is ignored.
        if (mRunning) return;
        mRunning = true;
        next();
    }

    public void cancelAllTask() {
        // Any pending callback or post for the current file now holds an old run value and drops
        // out.
        mRun++;
        mRunning = false;
        mHandler.removeCallbacksAndMessages(null);
        if (mReceive != null) mReceive.stopReceive();
        if (mPart != null) mPart.delete();
        mReceive = null;
        mPart = null;
    }

    private void next() {
        final int run = ++mRun;
        SJCamera camera = SJCamManager.getCamera();
        // With three tasks, if the camera stops being an AmbaCamera after the first succeeded, the
        // listener gets (1, 0, 3): tasks never tried count as neither success nor error.
        if (mCurrent >= mTasks.size() || !(camera instanceof AmbaCamera)) {
            mRunning = false;
            if (mListener != null) mListener.onAllDownloadFinish(mSuccess, mError, mTasks.size());
            return;
        }
        final AmbaCamera amba = (AmbaCamera) camera;
        if (amba.isTransferring()) { // another transfer (a thumbnail's) still has the data port: wait for its end
            // Retries every 20 ms, bound to this run so a cancel or a new file ends the retries.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (run == mRun) next();
                }
            }, 20);
            return;
        }
        String[] task = mTasks.get(mCurrent);
        // The download lands beside the target, e.g. /x/a.jpg becomes /x/a.jpg.part, so the local
        // path only ever holds a checked file.
        mPart = new File(task[1] + ".part");
        File dir = mPart.getParentFile();
        if (dir != null) dir.mkdirs();
        mSize = 0;
        mReceive = new ThumbnailsReceive();
        // The receiver is started before getFile is sent, so it already writes when the camera
        // begins.
        mReceive.startReceive(mPart.getPath(), null);
        amba.addDownBitmapEventListener(new DownBitmapEvent() {
            @Override
            public void onSCEvent(String md5, long length) {
                // The writer gets 5000 ms from the end notice to catch up.
                if (run == mRun) awaitData(run, md5, length, System.currentTimeMillis() + END_TIMEOUT);
            }
        });
        amba.getFile(AmbaCamera.toCameraPath(task[0]), new SJCamResponseListener<SJCamResponse>() {
            @Override
            public void onResponseSuccess(SJCamResponse response) {
                if (run != mRun) return;
                if (!response.isSuccess()) {
                    finish(false);
                    return;
                }
                try {
                    // If the reply has no usable size, mSize stays 0 and progress reports nothing,
                    // while the end notice still completes the file.
                    mSize = new JSONObject(response.getSource()).optLong("size");
                } catch (Exception ignored) {
                }
                progress(run);
            }

            @Override
            public void onResponseError() {
                if (run == mRun) finish(false);
            }
        });
    }

    private void progress(final int run) {
        if (run != mRun || mSize <= 0) return;
        // Percent is written bytes * 100 / size, capped at 100, e.g. 3,000 of 12,000 bytes gives
        // 25.
        if (mListener != null) mListener.onSDownload(mCurrent + 1, mTasks.size(), (int) Math.min(100, mPart.length() * 100 / mSize));
        // Repeats every 200 ms until the run value changes or finish clears the handler.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                progress(run);
            }
        }, PROGRESS_TIME);
    }

    /** The camera has sent everything: waits until the receiver has written it all, then checks it. */
    private void awaitData(final int run, final String md5, final long length, final long deadline) {
        if (run != mRun) return;
        // Polls every 20 ms while fewer bytes are written than announced. At the deadline it goes
        // on to the md5 check regardless.
        if (mPart.length() < length && System.currentTimeMillis() < deadline) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    awaitData(run, md5, length, deadline);
                }
            }, 20);
            return;
        }
        mReceive.stopReceive();
        String local = EncryptUtils.md5(mPart);
        // Succeeds only if the file could be hashed, the camera sent a non-empty md5, and both
        // match ignoring case and surrounding spaces.
        finish(local != null && !TextUtils.isEmpty(md5) && local.equalsIgnoreCase(md5.trim()));
    }

    private void finish(boolean ok) {
        // Stops the progress loop and any awaitData retry for this file.
        mHandler.removeCallbacksAndMessages(null);
        String localPath = mTasks.get(mCurrent)[1];
        if (mReceive != null) mReceive.stopReceive();
        // The rename is only tried for a verified file, and a failed rename counts as an error.
        ok = ok && mPart.renameTo(new File(localPath));
        // After a successful rename nothing is left at this path. Otherwise it removes the
        // rejected partial file.
        mPart.delete();
        if (ok) {
            mSuccess++;
            if (mListener != null) mListener.onSDownloadFinish(localPath);
        } else {
            mError++;
        }
        mCurrent++;
        // next takes a new run value, so late answers about this file are ignored.
        next();
    }
}

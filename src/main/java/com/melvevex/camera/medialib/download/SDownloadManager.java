/*
 * Queues download tasks in a Batch; the first addTask of a batch posts its start to the main
 * looper, and that start launches one worker thread for the batch. Later addTask calls on the same
 * batch append to its list, which the worker reads under lock while it is still looping.
 * Cancelling sets a flag on the Batch object that the worker, the read loop and every main-thread
 * delivery check; reSet swaps in a fresh Batch so old work no longer reaches the listener.
 */
package com.melvevex.camera.medialib.download;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads files over HTTP one after another on a worker thread, each to its local path (written
 * to "<path>.part" and renamed when complete). Tasks added in one main-thread pass form a batch;
 * the listener is called on the main thread.
 */
public class SDownloadManager {

    public interface OnSDownloadListener {
        /** current is 1-based, progress is 0-100 for the current file. */
        void onSDownload(int current, int total, int progress);

        /** A file was saved; fileName is its local path. */
        void onSDownloadFinish(String fileName);

        void onAllDownloadFinish(int successCount, int errorCount, int totalCount);
    }

    /**
     * Each task is {url, localPath}; cancelled is volatile because the worker thread reads it.
     */
    private static class Batch {
        final List<String[]> tasks = new ArrayList<>();
        volatile boolean cancelled;
        /**
         * Set by the first addTask so each batch posts only one start.
         */
        boolean started;
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private OnSDownloadListener mListener;
    /**
     * Replaced, not reused, by reSet; running work keeps its own reference to the old Batch.
     */
    private Batch mBatch = new Batch();

    public void setDownloadListener(OnSDownloadListener listener) {
        mListener = listener;
    }

    /** Drops the previous batch (stopping it if it still runs). */
    public void reSet() {
        // The old worker stops at its next check, and none of its pending deliveries reach the
        // listener.
        mBatch.cancelled = true;
        mBatch = new Batch();
    }

    public void addTask(String url, String localPath) {
        // Captured so the posted start and the worker keep this batch even if reSet replaces
        // mBatch meanwhile.
        final Batch batch = mBatch;
        synchronized (batch.tasks) {
            batch.tasks.add(new String[]{url, localPath});
        }
        if (!batch.started) {
            batch.started = true;
            // Deferring the start lets tasks added in the same main-thread pass join before the
            // worker begins.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A batch cancelled before its start runs never gets a thread.
                    if (batch.cancelled) return;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            runBatch(batch);
                        }
                    }, "SDownloadManager").start();
                }
            });
        }
    }

    /**
     * Marks the current batch cancelled without replacing it, unlike reSet.
     */
    public void cancelAllTask() {
        mBatch.cancelled = true;
    }

    private void runBatch(Batch batch) {
        // total is re-read each pass as tasks may be appended mid-run: 3 tasks plus a 4th added
        // during the 2nd gives total 4.
        int success = 0, error = 0, total;
        for (int i = 0; ; i++) {
            String[] task;
            synchronized (batch.tasks) {
                total = batch.tasks.size();
                if (i >= total) break;
                task = batch.tasks.get(i);
            }
            // Cancelled between files: stop with no final summary.
            if (batch.cancelled) return;
            if (download(batch, i + 1, task[0], task[1])) {
                success++;
                final String path = task[1];
                post(batch, new Runnable() {
                    @Override
                    public void run() {
                        mListener.onSDownloadFinish(path);
                    }
                });
            } else if (batch.cancelled) {
                return;
            } else {
                error++;
            }
        }
        final int s = success, e = error, t = total;
        // e.g. 5 tasks, 4 saved, 1 failed -> (4, 1, 5).
        post(batch, new Runnable() {
            @Override
            public void run() {
                mListener.onAllDownloadFinish(s, e, t);
            }
        });
    }

    /**
     * True only when the file is complete and renamed into place; the finally step deletes the
     * .part either way, which after a rename finds nothing.
     */
    private boolean download(Batch batch, final int current, String url, String localPath) {
        File file = new File(localPath);
        File part = new File(localPath + ".part");
        HttpURLConnection conn = null;
        try {
            File dir = file.getParentFile();
            if (dir != null) dir.mkdirs();
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return false;
            // -1 without a Content-Length; progress then stays 0 and the length check is skipped.
            long length = conn.getContentLengthLong();
            long read = 0;
            int lastProgress = -1;
            byte[] buf = new byte[16 * 1024];
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                int n;
                while ((n = in.read(buf)) != -1) {
                    // Checked per chunk, so a cancel stops even a large file after the current
                    // read.
                    if (batch.cancelled) return false;
                    out.write(buf, 0, n);
                    read += n;
                    // Long arithmetic keeps read*100 from overflowing: 3,000,000 of 12,000,000
                    // bytes -> 25.
                    final int progress = length > 0 ? (int) (read * 100 / length) : 0;
                    // Posts only when the whole percent changes, so at most 101 posts per file.
                    if (progress != lastProgress) {
                        lastProgress = progress;
                        final int total;
                        // Read under lock because addTask may grow the list meanwhile.
                        synchronized (batch.tasks) {
                            total = batch.tasks.size();
                        }
                        post(batch, new Runnable() {
                            @Override
                            public void run() {
                                mListener.onSDownload(current, total, progress);
                            }
                        });
                    }
                }
            }
            // A stream that ends short of Content-Length is a failure, not a short file.
            if (length > 0 && read != length) return false;
            // A failed rename also counts as an error.
            return part.renameTo(file);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (conn != null) conn.disconnect();
            part.delete();
        }
    }

    /** Delivers on the main thread, unless the batch has been cancelled or replaced meanwhile. */
    private void post(final Batch batch, final Runnable r) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The listener is read at delivery, so one set after the batch started still
                // receives it.
                if (!batch.cancelled && mListener != null) r.run();
            }
        });
    }
}

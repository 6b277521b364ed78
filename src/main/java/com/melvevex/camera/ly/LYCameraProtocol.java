/*
 * Builds each command's query string, fetches it by HTTP GET from the camera host and parses the
 * body into an LYCamResponse. Async sends queue a task on the single executor, so they never
 * overlap and finish in submit order, and mMainHandler carries each result to the main thread.
 * Blocking sends skip the executor, so they can run alongside a queued command. The release flag
 * is checked on the worker and again on the main thread, so results are held back once release()
 * has run.
 */
package com.melvevex.camera.ly;

import android.os.Handler;
import android.os.Looper;

import com.melvevex.camera.core.SJCamResponse;
import com.melvevex.camera.core.SJCamera;
import com.melvevex.camera.core.callback.SJCamResponseListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The LY camera's HTTP commands: {@code http://LYHOST/?custom=1&cmd=N[&par=P|&str=S]}, answered in
 * XML. Commands run one at a time on one worker thread; the async forms answer their listener on
 * the main thread, and every reply then also goes to the {@link ResponseCallback}. The blocking
 * forms (no listener) run on the calling thread and return null when the camera does not answer.
 */
public class LYCameraProtocol {
    /**
     * A silent camera is given up on after 3 s when connecting.
     */
    private static final int CONNECT_TIMEOUT = 3000;
    /**
     * Limit on each blocking read of the reply; when it passes, request() returns null.
     */
    private static final int READ_TIMEOUT = 8000;
    /**
     * One thread, so queued commands run strictly one at a time in order.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Read only inside main-thread posts, after the command's own listener.
     */
    private ResponseCallback mResponseCallback;
    /**
     * Volatile because release() writes it while the worker and main threads read it.
     */
    private volatile boolean mReleased;

    public void setResponseCallback(ResponseCallback responseCallback) {
        mResponseCallback = responseCallback;
    }

    public void sendCmd(int cmd, SJCamResponseListener<SJCamResponse> listener) {
        sendAsync(query(cmd), listener);
    }

    public LYCamResponse sendCmd(int cmd) {
        return send(query(cmd));
    }

    public void sendCmdWithPar(int cmd, int par, SJCamResponseListener<SJCamResponse> listener) {
        // The int is sent as its decimal text, e.g. par 5 -> &par=5.
        sendCmdWithPar(cmd, String.valueOf(par), listener);
    }

    public void sendCmdWithPar(int cmd, String par, SJCamResponseListener<SJCamResponse> listener) {
        sendAsync(query(cmd) + "&par=" + encode(par), listener);
    }

    public void sendCmdWithStr(int cmd, String str, SJCamResponseListener<SJCamResponse> listener) {
        sendAsync(query(cmd) + "&str=" + encode(str), listener);
    }

    public LYCamResponse sendCmdWithStr(int cmd, String str) {
        return send(query(cmd) + "&str=" + encode(str));
    }

    /** Runs the task on the command thread, after the commands already queued. */
    public void execute(Runnable runnable) {
        // Checked first because a shut-down executor rejects new tasks with an exception.
        if (!mReleased) mExecutor.execute(runnable);
    }

    /** Stops the command thread; replies still under way are dropped. */
    public void release() {
        mReleased = true;
        // Discards queued commands and interrupts the one running.
        mExecutor.shutdownNow();
        // Removes results already posted but not yet delivered.
        mMainHandler.removeCallbacksAndMessages(null);
    }

    private static String query(int cmd) {
        return "/?custom=1&cmd=" + cmd;
    }

    private static String encode(String text) {
        try {
            // URLEncoder writes spaces as '+' and a literal '+' as %2B, so this replace turns only
            // spaces into %20, e.g. "a b+c" -> a%20b%2Bc. Null is sent as an empty value.
            return URLEncoder.encode(text == null ? "" : text, "UTF-8").replace("+", "%20");
        } catch (Exception e) {
            return text;
        }
    }

    private void sendAsync(final String query, final SJCamResponseListener<SJCamResponse> listener) {
        execute(new Runnable() {
            @Override
            public void run() {
                final LYCamResponse response = request(query);
                // Checked before posting, so a reply arriving after release is not queued on the
                // main thread.
                if (mReleased) return;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mReleased) return;
                        // Null means no usable answer (no 200, timeout, I/O error); only the
                        // listener hears of it. A reply with a non-zero Status still goes to
                        // onResponseSuccess, so callers check isSuccess().
                        if (response == null) {
                            if (listener != null) listener.onResponseError();
                            return;
                        }
                        if (listener != null) listener.onResponseSuccess(response);
                        if (mResponseCallback != null) mResponseCallback.onResponseCallback(response);
                    }
                });
            }
        });
    }

    /**
     * Blocks the caller for up to both timeouts; the caller has its return value before the posted
     * ResponseCallback runs.
     */
    private LYCamResponse send(String query) {
        final LYCamResponse response = request(query);
        if (response != null && !mReleased) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!mReleased && mResponseCallback != null) mResponseCallback.onResponseCallback(response);
                }
            });
        }
        return response;
    }

    private LYCamResponse request(String query) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL("http://" + SJCamera.LYHOST + query).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            // Any status other than 200 counts as no answer.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            // The whole body is buffered first; a body that is not XML still yields a response,
            // with status -1, so isSuccess() is false.
            return new LYCamResponse(out.toString("UTF-8"));
        } catch (Exception e) {
            return null;
        } finally {
            // In finally, so the connection is released on every path, including the early non-200
            // return.
            if (connection != null) connection.disconnect();
        }
    }
}

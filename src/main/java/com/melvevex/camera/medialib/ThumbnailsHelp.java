/*
 * Fetches thumbnail images for a queue of media items from the camera, one item at a time, and
 * caches each one as a file named from the Base64 of its path. A WHandler message loop drives the
 * queue. MSG_START_GET requests the item at mCurrentPosition, and the outcome (cache hit, verified
 * download or exhausted retries) goes to sendSuccess, which posts MSG_GET_SUCCESS to report the
 * path and advance. File data arrives on a socket through ThumbnailsReceive while the request goes
 * over the camera's command channel, and the file's MD5 is compared with the value the camera
 * reports. Callers call addThumbTask and then start; pause and stop set flags that each
 * asynchronous callback checks before it acts.
 */
package com.melvevex.camera.medialib;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.sjcam.decoder.FFDecode;
import com.melvevex.camera.amba.AmbaCamera;
import com.melvevex.camera.amba.DownBitmapEvent;
import com.melvevex.camera.core.SJCamManager;
import com.melvevex.camera.core.SJCamResponse;
import com.melvevex.camera.core.SJCamera;
import com.melvevex.camera.core.callback.SJCamResponseListener;
import com.melvevex.camera.model.MediaModel;
import com.melvevex.camera.utils.EncryptUtils;
import com.melvevex.camera.utils.FileUtils;
import com.melvevex.camera.utils.SJCamTools;
import com.melvevex.camera.utils.WeakHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @descrption: 缩略图获取
 */
public class ThumbnailsHelp {
    private static final String TAG = "ThumbnailsHelp>>>>>";
    //获取到缩略图名字
    private static final String IDR = "idr";
    /**
     * Type passed to getThumb for photo items; video items send IDR instead, chosen in
     * handleMessage and repeatGet.
     */
    private static final String THUMB = "thumb";
    /**
     * Bundle keys carried by MSG_GET_SUCCESS: the cache file path, and whether it came from an
     * existing cache file rather than a download.
     */
    private static final String KEY_PATH = "key_path";
    private static final String KEY_CACHE = "key_cache";
    /**
     * MSG_START_GET requests the item at mCurrentPosition; MSG_GET_SUCCESS reports that item and
     * advances the queue.
     */
    private static final int MSG_START_GET = 1;
    private static final int MSG_GET_SUCCESS = 2;
    /**
     * Gap in ms before the next request and before each retry; a cache hit waits only 10 ms, and
     * isSJ8Pro uses SJ8Pro_DELAY_TIME.
     */
    private static final int DELAY_TIME = 300;
    //SJ8Pro 获取缩略图的间隔毫秒数
    private static final int SJ8Pro_DELAY_TIME = 50;
    //当前IP地址
    private final String mIPAddress;
    //缓存目录
    private final String CACHE_DIR;
    //Amba摄像机
    private final AmbaCamera mAmbaCamera;
    //文件类型
    private Category mCategory;
    //是否开始获取
    private boolean startGet;
    //是否暂停获取
    private boolean pauseGet;
    //是否停止获取
    private boolean stopGet;
    //多媒体任务列表
    private List<MediaModel> mTaskList = new ArrayList<>();
    //失败重试次数
    private int mRepeatCount = 0;
    //当前位置
    private int mCurrentPosition = 0;
    //数据缓存
    private byte[] nv12bytes;
    //按数据长度缓存的解码缓冲区
    private Map<Integer, byte[]> mBytesList = new HashMap<>();
    //回调
    private ThumbCallBack mCallBack;
    //获取接收者
    private final ThumbnailsReceive mThumbnailsReceive;
    //FFmpeg解码
    private FFDecode mFFDecode;
    //是否是SJ8Pro
    private boolean isSJ8Pro = false;
    //获取失败的缩略图列表
    private List<MediaModel> mFailedThumbList = new ArrayList<>();

    /**
     * 缩略图回调接口
     */
    public interface ThumbCallBack {
        /**
         * Runs from the handler with the item at mCurrentPosition; filePath is the cache path even
         * after retries ran out, when the file may have been deleted.
         */
        void onThumbCallBack(MediaModel media, String filePath);

        /**
         * Called once the last queued item has been reported, just before stop() clears the queue.
         */
        void onThumbFinish();
    }

    /**
     * 文件类别
     */
    public enum Category {
        /**
         * VIDEO selects IDR requests and, when isSJ8Pro is false, FFDecode re-encoding; PHOTO uses
         * THUMB.
         */
        PHOTO, VIDEO,
    }

    //md5
    private String mMd5sum;
    /**
     * 构造函数
     */
    public ThumbnailsHelp(Context context, Category category, ThumbCallBack callBack) {
        // This address is sent to the camera in sendClientInfo before every thumbnail request.
        mIPAddress = SJCamTools.getIpAddress(context);
        // Cached thumbnails live here, so a repeated run finds earlier downloads and skips the
        // camera.
        CACHE_DIR = FileUtils.getExternalCacheDirectory(context);
        // The cast throws ClassCastException if the current camera is not an AmbaCamera.
        mAmbaCamera = (AmbaCamera) SJCamManager.getCamera();
        mCategory = category;
        mCallBack = callBack;
        mThumbnailsReceive = new ThumbnailsReceive();
        isSJ8Pro = mAmbaCamera.isSJ8Pro();
        // Only non-isSJ8Pro video decodes frames, so mFFDecode stays null in every other case and
        // is used only on that path.
        if (mCategory == Category.VIDEO && !isSJ8Pro) {
            FFDecode.init();
            mFFDecode = new FFDecode();
        }
    }

    private WHandler mHandler = new WHandler(this);

    /**
     * Reads and changes the outer instance's queue state directly; handleMessage is the only place
     * mCurrentPosition is incremented.
     */
    private class WHandler extends WeakHandler<ThumbnailsHelp> {

        public WHandler(ThumbnailsHelp owner) {
            super(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ThumbnailsHelp thumbsHelp = getOwner();
            if (thumbsHelp == null) {
                return;
            }
            switch (msg.what) {
                case MSG_START_GET:
                    // Each item starts with a fresh retry budget for repeatGet.
                    mRepeatCount = 0;
                    if (!pauseGet && !stopGet) {
                        // A position past the end, as after stop() clears the list, does nothing,
                        // so the loop simply ends.
                        if (mTaskList.size() > 0 && mTaskList.size() > mCurrentPosition) {
                            MediaModel mediaModel = mTaskList.get(mCurrentPosition);
                            getThumbnails(mediaModel.getPath(), mCategory == Category.VIDEO ? IDR : THUMB);
                        }
                    }
                    break;
                case MSG_GET_SUCCESS:
                    // Results arriving after pause or stop are dropped without advancing, so pause
                    // keeps mCurrentPosition for the next start.
                    if (pauseGet || stopGet) {
                        return;
                    }
                    Bundle data = msg.getData();
                    if (data != null) {
                        String path = data.getString(KEY_PATH);
                        boolean cache = data.getBoolean(KEY_CACHE);
                        // The item reported is always the one at mCurrentPosition, so only one
                        // request may be outstanding at a time.
                        if (mCallBack != null && !TextUtils.isEmpty(path) && mTaskList.size() > 0) {
                            mCallBack.onThumbCallBack(mTaskList.get(mCurrentPosition), path);
                        }
                        // On the last item, e.g. size 5 and position 4, finish is reported and
                        // stop resets the queue; with no callback set, position moves to 5 and the
                        // next MSG_START_GET finds nothing.
                        if (mTaskList.size() - 1 == mCurrentPosition && mCallBack != null) {
                            mCallBack.onThumbFinish();
                            stop();
                            // Drops the decode buffers kept per frame size.
                            mBytesList.clear();
                            return;
                        }
                        mCurrentPosition++;
                        // Example: a cache hit waits 10 ms, an isSJ8Pro download 50 ms, any other
                        // download 300 ms.
                        mHandler.sendEmptyMessageDelayed(MSG_START_GET, cache ? 10 : isSJ8Pro ? SJ8Pro_DELAY_TIME : DELAY_TIME);
                    }
                    break;
            }
        }
    }


    /**
     * 添加任务列表
     */
    public void addThumbTask(List<MediaModel> listGet) {
        // Replaces the queue but leaves mCurrentPosition as it is; only stop() resets it to 0.
        mTaskList.clear();
        mTaskList.addAll(listGet);
    }

    /**
     * 开始
     */
    public void start() {
        // An empty queue starts nothing and never calls onThumbFinish.
        if (mTaskList.size() == 0) {
            return;
        }
        // The flags are reset only inside this delayed runnable. Until it runs, pause() takes its
        // else branch and cancels it. The first request follows DELAY_TIME later, e.g. 4000 + 300
        // ms for other cameras and 50 + 300 ms for isSJ8Pro.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                pauseGet = false;
                stopGet = false;
                startGet = true;
                mHandler.sendEmptyMessageDelayed(MSG_START_GET, DELAY_TIME);
            }
        }, isSJ8Pro ? SJ8Pro_DELAY_TIME : 4000);

    }

    /**
     * 暂停
     */
    public void pause() {
        // Before start()'s delayed runnable has set startGet, pause() cancels it. After, it keeps
        // mCurrentPosition and closes the receiver, and any request already in flight sees
        // pauseGet and drops its result.
        if (startGet) {
            pauseGet = true;
            startGet = false;
            // Closing the socket ends the receiving thread; a callback from the non-isSJ8Pro path
            // then returns at its pauseGet check.
            mThumbnailsReceive.stopReceive();
            // Runnables posted through postDelayed, such as repeatGet retries, are not removed by
            // removeMessages; their later steps check pauseGet instead.
            mHandler.removeMessages(MSG_START_GET);
            mHandler.removeMessages(MSG_GET_SUCCESS);
        } else {
            // Clears every pending runnable and message, including start()'s delayed runnable.
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * 停止
     */
    public void stop() {
        // stopGet stays true until start() runs again; callbacks and sendSuccess check it, so late
        // network replies are ignored.
        stopGet = true;
        startGet = false;
        // The queue is discarded, so start() returns at once until addThumbTask supplies new
        // items.
        mTaskList.clear();
        mCurrentPosition = 0;
        mThumbnailsReceive.stopReceive();
        mHandler.removeMessages(MSG_GET_SUCCESS);
        mHandler.removeMessages(MSG_START_GET);
    }


    /**
     * 获取缩略图
     *
     * @param path
     * @param type
     */
    public void getThumbnails(final String path, final String type) {
        //缩略图保存路径，编码后的名称
        final String url = path.replace("http://" + SJCamera.AMBAHOST, "/tmp").replace("SD", "SD0");
        // The cache name is the Base64 of the full remote path, so an item maps to the same file
        // each time; a file that FileUtils.isFileValid accepts skips the camera.
        final String cachePath = CACHE_DIR + File.separator + EncryptUtils.enBase64(path);
        if (FileUtils.isFileValid(cachePath)) {
            // Cache hits report with cache=true, so the next item follows after 10 ms.
            sendSuccess(cachePath, true);
        } else {
            // url, built above from the HTTP path, is the camera-side path used in requests;
            // isSJ8Pro takes its own flow with no retries.
            if (isSJ8Pro) {
                getThumbnailsSJ8Pro(cachePath, type, url);
            } else {
                // The thumbnail is requested only after this sendClientInfo call reports success.
                mAmbaCamera.sendClientInfo(mIPAddress, new SJCamResponseListener<SJCamResponse>() {
                    @Override
                    public void onResponseSuccess(SJCamResponse response) {
                        // Each asynchronous step re-checks pauseGet and stopGet, since replies can
                        // arrive after pause() or stop().
                        if (!pauseGet && !stopGet) {
                            if (response.isSuccess()) {
                                // The receiver is started before getThumb is sent. Its callback
                                // runs when the receiver stops, which leads to hashing, optional
                                // decoding and reporting.
                                mThumbnailsReceive.startReceive(cachePath, new ThumbnailsReceive.ReceiveCallBack() {
                                    @Override
                                    public void onReceiveCallBack() {
                                        if (pauseGet || stopGet) {
                                            return;
                                        }
                                        // Hashing, decoding and writing run on a new thread, so
                                        // they do not block the handler thread, where stopReceive
                                        // may invoke this callback.
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                String md5 = null;
                                                try {
                                                    if (FileUtils.isFileValid(cachePath)) {
                                                        md5 = EncryptUtils.md5(new File(cachePath));
                                                    }
                                                } catch (Exception e1) {
                                                    //计算失败时按校验失败处理
                                                }
                                                // mMd5sum is a field shared across items and is set
                                                // when a getThumb reply is parsed. A hash that
                                                // cannot be computed, or a missing expected value,
                                                // counts as a bad file.
                                                if (TextUtils.isEmpty(md5) || TextUtils.isEmpty(mMd5sum)
                                                        || !TextUtils.equals(md5.trim(), mMd5sum.trim())) {//校验失败
                                                    FileUtils.delete(cachePath);
                                                    // repeatGet returns true when it has scheduled
                                                    // another attempt. After the third retry it returns
                                                    // false, and processing falls through with the file
                                                    // deleted, so the item is still reported and the
                                                    // queue moves on.
                                                    if (repeatGet(path)) {
                                                        return;
                                                    }

                                                }
                                                // The downloaded video data is decoded with
                                                // FFDecode, and the same cache file is then
                                                // overwritten with a JPEG of the frame.
                                                if (mCategory == Category.VIDEO && FileUtils.isFileValid(cachePath)) {
                                                    mFFDecode.start(cachePath);
                                                    //视频宽、高
                                                    int osdw = mFFDecode.get(4097);
                                                    int osdh = mFFDecode.get(4098);
                                                    // A 4:2:0 frame holds width*height luma bytes plus
                                                    // half as many chroma bytes; e.g. 640x360 gives
                                                    // 230400 + 115200 = 345600.
                                                    int length = osdw * osdh * 3 / 2;
                                                    byte[] bytes;
                                                    // Buffers are reused by length, so frames of equal
                                                    // size share one array; mBytesList is cleared when
                                                    // the queue finishes.
                                                    if (mBytesList.containsKey(length)) {
                                                        bytes = mBytesList.get(length);
                                                    } else {
                                                        bytes = new byte[length];
                                                        mBytesList.put(length, bytes);
                                                    }
                                                    mFFDecode.output(bytes);
                                                    mFFDecode.stop();
                                                    //(YV12)
                                                    //bitmap  (NV21)
                                                    if (!YV12toNV12(bytes, osdw, osdh)) {
                                                        FileUtils.delete(cachePath);
                                                        if (repeatGet(path)) {
                                                            return;
                                                        }
                                                    }
                                                    //写入文件
                                                    File file = new File(cachePath);
                                                    try {
                                                        // The result of createNewFile is ignored;
                                                        // FileOutputStream below creates or truncates the
                                                        // file either way.
                                                        file.createNewFile();
                                                    } catch (IOException e) {
                                                        e.printStackTrace();
                                                    }
                                                    FileOutputStream foStream = null;
                                                    try {
                                                        foStream = new FileOutputStream(file);
                                                    } catch (FileNotFoundException e) {
                                                        e.printStackTrace();
                                                    }
                                                    YuvImage image = null;
                                                    try {
                                                        // Compresses the whole frame at JPEG quality 30 into
                                                        // the cache file; an IllegalArgumentException from
                                                        // YuvImage, e.g. for a null stream or bad
                                                        // dimensions, is only logged.
                                                        image = new YuvImage(bytes, ImageFormat.NV21, osdw, osdh, null);
                                                        image.compressToJpeg(new Rect(0, 0, osdw, osdh), 30, foStream);
                                                    } catch (IllegalArgumentException e) {
                                                        e.printStackTrace();
                                                    } finally {
                                                        try {
                                                            if (foStream != null) {
                                                                foStream.close();
                                                            }
                                                        } catch (IOException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                }
                                                // Reached after a verified download or after retries
                                                // ran out, so the item is reported here in both
                                                // cases.
                                                sendSuccess(cachePath, false);
                                            }
                                        }).start();
                                    }
                                });
                                // The reply to getThumb carries the expected md5sum as JSON, while
                                // the file data arrives through the receiver started above.
                                mAmbaCamera.getThumb(url, type, new SJCamResponseListener<SJCamResponse>() {
                                    @Override
                                    public void onResponseSuccess(SJCamResponse response) {
                                        if (!pauseGet && !stopGet) {
                                            if (response.isSuccess()) {
                                                //延迟停止接收数据
                                                mHandler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        mThumbnailsReceive.stopReceive();
                                                    }
                                                }, 500);
                                                String source = response.getSource();
                                                try {
                                                    JSONObject json = new JSONObject(source);
                                                    // optString does not throw when md5sum is absent;
                                                    // verification then treats the missing value as a
                                                    // failure.
                                                    mMd5sum = json.optString("md5sum");
                                                } catch (JSONException e) {
                                                    // A reply that is not JSON leaves mMd5sum as it was.
                                                    e.printStackTrace();
                                                }
                                            } else {
                                                // No data comes: stopping now leads to onReceiveCallBack,
                                                // whose failed verification retries or reports the item.
                                                mThumbnailsReceive.stopReceive();
                                            }
                                        }

                                    }

                                    @Override
                                    public void onResponseError() {
                                        if (!pauseGet && !stopGet) {
                                            // As for a refused request: the verification retries.
                                            mThumbnailsReceive.stopReceive();
                                        }
                                    }
                                });
                            } else {
                                // A refused sendClientInfo is retried up to three times, then the
                                // item is reported with its cache path anyway so the queue
                                // continues.
                                if (repeatGet(path)) {
                                    return;
                                }
                                sendSuccess(cachePath, false);
                            }
                        }

                    }

                    @Override
                    public void onResponseError() {
                        if (!pauseGet && !stopGet) {
                            // A failed sendClientInfo request is handled like a refusal.
                            if (repeatGet(path)) {
                                return;
                            }
                            sendSuccess(cachePath, false);
                        }
                    }

                });
            }
        }
    }

    /**
     * Allows three retries per item. mRepeatCount is raised only when a scheduled attempt runs,
     * and reset on MSG_START_GET. Example: failures at counts 0, 1 and 2 schedule retries; the
     * fourth failure sees 3 and returns false.
     */
    private boolean repeatGet(final String path) {
        if (mRepeatCount < 3) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getThumbnails(path, mCategory == Category.VIDEO ? IDR : THUMB);
                    mRepeatCount++;
                }
            }, DELAY_TIME);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Used for failures as well as successes. It posts to the handler so the queue advances in
     * handleMessage, and it posts nothing once paused or stopped.
     */
    private void sendSuccess(String cachePath, boolean cache) {
        if (!pauseGet && !stopGet) {
            Message message = new Message();
            Bundle bundle = new Bundle();
            bundle.putString(KEY_PATH, cachePath);
            bundle.putBoolean(KEY_CACHE, cache);
            message.setData(bundle);
            message.what = MSG_GET_SUCCESS;
            mHandler.sendMessage(message);
        }
    }

    //YV12 转 NV12
    private boolean YV12toNV12(byte[] yv12bytes, int width, int height) {
        int size = width * height;
        int qsize = size / 4;
        int y = 0;
        int vu = size;

        //拷贝色度平面
        if (nv12bytes == null) {
            // nv12bytes is allocated once with a fixed capacity and kept for later frames; a
            // chroma block larger than it makes arraycopy throw and the method return false.
            nv12bytes = new byte[4147200];
        }
        try {
            System.arraycopy(yv12bytes, vu, nv12bytes, y, qsize * 2);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        //交错写回色度平面
        for (int i = 0; i < qsize; i++) {
            try {
                // Example: a 4x2 frame has size 8 and qsize 2; chroma bytes a,b,c,d at offsets
                // 8..11 become c,a,d,b.
                yv12bytes[vu + 2 * i + 1] = nv12bytes[i];
                yv12bytes[vu + 2 * i] = nv12bytes[qsize + i];
            } catch (ArrayIndexOutOfBoundsException e) {
                // A buffer too short for the interleave returns false partway, leaving the chroma
                // partly rewritten.
                return false;
            }
        }
        return true;
    }

    //SJ8 pro 缩略图
    private void getThumbnailsSJ8Pro(final String cachePath, String type, final String url) {
        // This path has no retries. A failed check or a failed or refused request adds the item to
        // mFailedThumbList and still reports success, so the queue moves on.
        final SJCamResponseListener<SJCamResponse> failure = new SJCamResponseListener<SJCamResponse>() {
            @Override
            public void onResponseSuccess(SJCamResponse response) {
                // A reply that reports no success is handled like a failed request. A successful
                // reply does nothing here, since the result comes through the DownBitmapEvent
                // listener.
                if (!response.isSuccess()) {
                    onResponseError();
                }
            }

            @Override
            public void onResponseError() {
                // No data and no end event come for this item.
                mThumbnailsReceive.stopReceive();
                if (mTaskList != null && mTaskList.size() > 0) {
                    mFailedThumbList.add(mTaskList.get(mCurrentPosition));
                }
                // The item is still reported with its cache path, so the queue advances past
                // failures.
                sendSuccess(cachePath, false);
            }
        };
        mAmbaCamera.sendClientInfo(mIPAddress, new SJCamResponseListener<SJCamResponse>() {
            @Override
            public void onResponseSuccess(SJCamResponse response) {
                if (pauseGet || stopGet) {
                    return;
                }
                if (response.isSuccess()) {
                    //视频
                    if (Category.VIDEO == mCategory) {
                        // No receive callback is given; instead, the camera's DownBitmapEvent,
                        // which carries the expected MD5, signals that the transfer is done.
                        mThumbnailsReceive.startReceive(cachePath, null);
                        // The event supplies the camera's MD5 for the file; the listener compares
                        // it with the MD5 of the received file.
                        mAmbaCamera.addDownBitmapEventListener(new DownBitmapEvent() {
                            @Override
                            public void onSCEvent(final String bitmapMd5, long length) {
                                //延迟后停止接收并校验
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mThumbnailsReceive.stopReceive();
                                        String md5 = null;
                                        try {
                                            if (FileUtils.isFileValid(cachePath)) {
                                                md5 = EncryptUtils.md5(new File(cachePath));
                                            }
                                        } catch (Exception e) {
                                            //计算失败时按校验失败处理
                                        }
                                        //校验失败
                                        if (TextUtils.isEmpty(md5) || TextUtils.isEmpty(bitmapMd5)
                                                || !TextUtils.equals(md5.trim(), bitmapMd5.trim())) {
                                            // A mismatch deletes the file and records the item,
                                            // but the item is still reported below, with no retry.
                                            FileUtils.delete(cachePath);
                                            //添加到获取失败列表
                                            if (mTaskList != null && mTaskList.size() > 0) {
                                                mFailedThumbList.add(mTaskList.get(mCurrentPosition));
                                            }
                                        }
                                        sendSuccess(cachePath, false);
                                    }
                                }, 500);

                            }
                        });
                        // Video thumbnails are fetched with getFile on the same path with MP4
                        // replaced by THM, e.g. .../A001.MP4 becomes .../A001.THM.
                        mAmbaCamera.getFile(url.replace("MP4", "THM"), failure);
                    } else {
                        //图片
                        mThumbnailsReceive.startReceive(cachePath, null);
                        mAmbaCamera.addDownBitmapEventListener(new DownBitmapEvent() {
                            @Override
                            public void onSCEvent(final String bitmapMd5, long length) {
                                //停止接收数据
                                mThumbnailsReceive.stopReceive();
                                String md5 = null;
                                try {
                                    if (FileUtils.isFileValid(cachePath)) {
                                        md5 = EncryptUtils.md5(new File(cachePath));
                                    }
                                } catch (Exception e) {
                                    //计算失败时按校验失败处理
                                }
                                //校验失败
                                if (TextUtils.isEmpty(md5) || TextUtils.isEmpty(bitmapMd5)
                                        || !TextUtils.equals(md5.trim(), bitmapMd5.trim())) {
                                    FileUtils.delete(cachePath);
                                    //添加到获取失败列表
                                    if (mTaskList != null && mTaskList.size() > 0) {
                                        mFailedThumbList.add(mTaskList.get(mCurrentPosition));
                                    }
                                }
                                sendSuccess(cachePath, false);
                            }
                        });
                        // Photos use getThumb with the THUMB type instead of getFile.
                        mAmbaCamera.getThumb(url, type, failure);
                    }
                } else {
                    // A refused sendClientInfo reports the item as failed straight away.
                    failure.onResponseError();
                }
            }

            @Override
            public void onResponseError() {
                // A failed request is ignored when paused or stopped; otherwise, the item is
                // recorded as failed and reported.
                if (!pauseGet && !stopGet) {
                    failure.onResponseError();
                }
            }
        });
    }
}

/*
 * A FrameLayout that plays a stream with LibVLC into a SurfaceView. Only the two-argument
 * constructor builds that SurfaceView and the player event listener. The host marks visibility
 * with onStart and onStop. play starts only when the view is marked visible and the path is
 * non-empty, and stop tears down only while the view is still marked visible. Each play call
 * creates the LibVLC instance and the player if they are absent, and stop releases both so the
 * next play rebuilds them. isPlaying follows player events, and requests to show or hide progress
 * go out as broadcasts.
 */
package com.melvevex.camera.widget;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.util.ArrayList;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

public class SStreamPlayer extends FrameLayout {
    public static final int EVENT_PLAY = 0;//播放事件

    private String path;
    private Context mContext;
    /**
     * Set by onStart and cleared by onStop; play and stop both check it.
     */
    private boolean isVisibility; // 视图是否可见
    private boolean isPlaying; // 是否正在播放

    private LibVLC mLibVLC;  // VLC库对象
    private MediaPlayer mediaPlayer; // 播放器
    private SurfaceView mSurfaceView; // 视图
    private SurfaceHolder mSurfaceHolder;// 视图的SurfaceHolder
    private IVLCVout vlcVout;  // VLC视频操作接口
    private Media media; //播放的数据对象

    /**
     * Width over height, used by onMeasure to derive this view's height from its width.
     */
    private float scale = 16 / 9f;// 宽高比
    /**
     * Stays -1 until the first layout with a positive height, and updateSurfaceViewSize does
     * nothing before then.
     */
    private int lastHeight = -1;

    private MediaPlayer.EventListener eventListener;

    /**
     * Codes sent as the broadcast extra. play sends SHOW_PROGRESS first, then DIMISS_PROGRESS if
     * it cannot start.
     */
    private int DIMISS_PROGRESS = 0;
    private int SHOW_PROGRESS = 1;

    public SStreamPlayer(Context context) {
        super(context);
        this.mContext = context;
    }

    public SStreamPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        eventListener = new MediaPlayer.EventListener() {
            @Override
            public void onEvent(MediaPlayer.Event event) {
                try {
                    // The event type is ignored. The flag follows the player's current state:
                    // Playing sets it, and Stopped, Ended or Error clear it.
                    if (mediaPlayer.getPlayerState() == Media.State.Playing && !isPlaying) {
                        isPlaying = true;
                    } else if (mediaPlayer.getPlayerState() == Media.State.Stopped || mediaPlayer.getPlayerState() == Media.State.Ended || mediaPlayer.getPlayerState() == Media.State.Error) {
                        isPlaying = false;
                    }

                } catch (Exception e) {
                    Log.d("vlc-1231313213", e.toString());
                }
            }
        };
        removeAllViews();
        mSurfaceView = new SurfaceView(context);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mSurfaceView.setLayoutParams(lp);
        addView(mSurfaceView);
        if (mSurfaceHolder == null) {
            mSurfaceHolder = mSurfaceView.getHolder();
            // The surface is drawn above the window with a translucent format and keeps the screen
            // on while shown.
            mSurfaceView.setZOrderOnTop(true);
            mSurfaceHolder.setFormat(PixelFormat.TRANSLUCENT);
            mSurfaceHolder.setKeepScreenOn(true);
        }
    }

    // 按屏幕宽度和当前高度更新视频控件的大小
    private void updateSurfaceViewSize() {
        // The size is unknown until onLayout records a height.
        if (lastHeight == -1) {
            return;
        }
        if (mediaPlayer == null || mSurfaceView == null) {
            return;
        }
        // 获取VLC视频接口
        final IVLCVout vlcVout = mediaPlayer.getVLCVout();
        int height = lastHeight;


        Point point = new Point();
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        // Below API 17 the point stays at 0,0, so the width passed to VLC is 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {//17
            wm.getDefaultDisplay().getRealSize(point);
        }

        // This is the device's full display width, not this view's width.
        int windowWidth = point.x;
        // 设置播放器的窗口大小
        vlcVout.setWindowSize(windowWidth, height);  // 设置播放器窗口大小
        // The ratio string is width:height, for example 1080 wide and 608 high gives "1080:608".
        // Scale 0 lets VLC fit the video to the window.
        mediaPlayer.setAspectRatio(windowWidth + ":" + height); // 设置画面比一样
        mediaPlayer.setScale(0);

        // 设置显示视频的SurfaceView大小
        ViewGroup.LayoutParams lp = mSurfaceView.getLayoutParams();
        // Only the height changes; the width keeps the MATCH_PARENT set in the constructor.
        lp.height = height;
        mSurfaceView.setLayoutParams(lp);
    }

    private void init(Context context) {
        ArrayList<String> options = new ArrayList<>();
        // VLC reads these cache sizes as milliseconds.
        options.add("--network-caching=500");
        options.add("--file-caching=500");

        // Existing objects are reused, so repeated play calls without stop keep one player and one
        // attached surface.
        if (mLibVLC == null) {
            mLibVLC = new LibVLC(context.getApplicationContext(), options);
        }
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer(mLibVLC);
            vlcVout = mediaPlayer.getVLCVout();
            vlcVout.setVideoView(mSurfaceView);
            vlcVout.attachViews();
        }
        updateSurfaceViewSize();
    }

    /**
     * 执行播放
     *
     * @param path 播放地址
     */
    public void play(String path) {
        this.path = path;
        Log.d("45645657756", "play:  -----------------  " + path);
        init(mContext);
        // Cleared here so isPlaying stays false until the event listener sees the Playing state.
        isPlaying = false;
        sendMessage(SHOW_PROGRESS);
        // With an empty path or a view not marked visible, the progress is shown and then hidden,
        // and the player is left created but idle.
        if (TextUtils.isEmpty(path) || !isVisibility) {
            sendMessage(DIMISS_PROGRESS);
            return;
        }
        media = new Media(mLibVLC, Uri.parse(this.path));
        media.addOption(":network-caching=500");
        media.addOption(":file-caching=500");
        // Asks VLC to prefer Android MediaCodec decoding.
        media.addOption(":codec=mediacodec,all");
        mediaPlayer.setMedia(media);
        // The player keeps its own reference to the media, so this one is freed at once.
        media.release();
        // The listener is attached before play so the change to Playing is observed.
        mediaPlayer.setEventListener(eventListener);
        mediaPlayer.play();
        mediaPlayer.setVideoTrackEnabled(true);
        mSurfaceView.setKeepScreenOn(true);
        Log.d("45645657756", "play:  -----------------  播放");
    }


    public void play() {

    }

    // 标记视图可见
    public void onStart() {
        isVisibility = true;
    }

    // 标记视图不可见
    public void onStop() {

        isVisibility = false;
    }

    public boolean isPlaying() {        //判断当前是否在播放视频
        return isPlaying;
    }

    // 停止并释放资源：仅在视图可见时执行
    public void stop() {
        // Does nothing unless the view is visible, so call it before onStop. A stream that ended,
        // failed or is still opening is released too.
        if (!isVisibility) {
            return;
        }
        if (mediaPlayer != null) {
            Log.d("965658956552", "stop: -------------------------     停止了播放预览视频");
            mediaPlayer.setVideoTrackEnabled(false);
            mediaPlayer.stop();
            mediaPlayer.setMedia(null);
            mediaPlayer.release();
            mediaPlayer.setEventListener(null);
            mediaPlayer = null;
            isPlaying = false;
            // Nulling these references makes the next play build a fresh LibVLC instance and
            // player through init.
            mLibVLC.release();
            mLibVLC = null;
            vlcVout.detachViews();
            vlcVout = null;
            media = null;
            mSurfaceHolder = null;

        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super runs first for normal FrameLayout measuring, then the height is replaced by width
        // / scale; a width of 1920 gives 1080.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = (int) (width / scale);
        measureChildren(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int height = bottom - top;
        // Only a positive height that differs from the last one resizes the video, so repeated
        // layouts at the same size do no VLC work.
        if (height > 0 && height != lastHeight) {
            lastHeight = height;
            updateSurfaceViewSize();
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        //横竖屏切换时，执行该代码
        if (newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE) {//说明是竖屏
            // In both orientations the surface is reset to fill this view, which undoes the height
            // set by updateSurfaceViewSize until that method runs again.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mSurfaceView.setLayoutParams(lp);
        } else {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mSurfaceView.setLayoutParams(lp);
        }
        super.onConfigurationChanged(newConfig);

    }

    public void addPalyerEvent(Event event) {

    }

    public interface Event {
        // 实现数据回调
        void onEvent(int event);
    }

    /**
     * 发送广播，
     *
     * @param msg 进度显示状态
     */
    private void sendMessage(int msg) {
        // Any receiver registered for the action "Protect" gets the code under the extra
        // "Message".
        Intent intent = new Intent();
        intent.setAction("Protect");
        intent.putExtra("Message", msg);
        mContext.sendBroadcast(intent);
    }
}

/*
 * Runs the live control screen for the camera held by SJCamManager: preview stream, shutter,
 * capture and record tabs, resolution picker, battery level, record timer and power-off. onCreate
 * closes the screen if no camera is registered; otherwise it makes itself the camera's listener,
 * copies the camera's state into the widgets and attaches a GeneralVLCLiveStreamPlayer. Camera
 * callbacks, mostly onCameraEvent, lock and unlock the controls, drive the timer and the blinking
 * point through two handlers, and stop or restart the preview. startPlay builds a new player on
 * each call and picks its container by the URL scheme. onPause stops the preview, later resumes
 * reset the camera mode and replay it, and onDestroy releases the camera.
 */
package com.melvevex.camera;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.melvevex.camera.core.SJCamManager;
import com.melvevex.camera.core.SJCamResponse;
import com.melvevex.camera.core.SJCamera;
import com.melvevex.camera.core.SJCameraSettingItem;
import com.melvevex.camera.core.callback.OnCameraListener;
import com.melvevex.camera.core.callback.SJCamResponseListener;
import com.melvevex.camera.medialib.medialist.MediaListActivity;
import com.melvevex.camera.utils.Console;
import com.melvevex.camera.utils.ToastUtils;
import com.melvevex.camera.vlc.DimensionRatioFrameLayout;
import com.melvevex.camera.vlc.DimensionRatioFrameLayout2;
import com.melvevex.camera.vlc.GeneralVLCLiveStreamPlayer;
import com.melvevex.camera.vlc.LiveStreamPlayer;
import com.melvevex.camera.vlc.LiveStreamPlayerEvent;
import com.melvevex.camera.widget.CamBatteryWidget;
import com.melvevex.camera.widget.CamShutterWidget;
import com.melvevex.camera.widget.SimpleTabLinearLayout;

import java.util.List;

/**
 * Implements the three listener interfaces so the activity itself can be handed to the toolbar
 * menu, the camera and the mode tab.
 */
public class CamControlActivity extends AppCompatActivity implements
        Toolbar.OnMenuItemClickListener, OnCameraListener, SimpleTabLinearLayout.TabSelectListener{

    @Bind(R.id.red_point_layout)
    RelativeLayout RedPointLayout;
    @Bind(R.id.toolbar)
    Toolbar mToolbar;
    @Bind(R.id.viewPlayerContainer)
    DimensionRatioFrameLayout viewPlayerContainer;
    @Bind(R.id.viewPlayerContainer2)
    DimensionRatioFrameLayout2 viewPlayerContainer2;
    @Bind(R.id.pb_loading)
    ProgressBar mLoading;
    @Bind(R.id.tv_preview_disabled_resulotion)
    TextView mTvPreviewDisabledTip;
    @Bind(R.id.iv_preview_disabled_logo)
    ImageView mIvPreviewDisabledLogo;
    @Bind(R.id.fl_preview_disabled_timelapse)
    FrameLayout mPreviewDisabledModeView;

    @Bind(R.id.ll_preview_area)
    LinearLayout mPreviewArea;
    @Bind(R.id.tv_size)
    TextView mTvResulotion;
    @Bind(R.id.iv_battery)
    CamBatteryWidget mIvBattery;
    @Bind(R.id.iv_shutdown)
    ImageView mIvShutdown;
    @Bind(R.id.iv_resulotion_menu)
    ImageView mIvResulotionMenu;
    @Bind(R.id.iv_take)
    CamShutterWidget mShutter;
    @Bind(R.id.iv_medialib)
    ImageView mIvMedialib;
    @Bind(R.id.jftab)
    SimpleTabLinearLayout mCamModeTab;
    @Bind(R.id.tv_recordtime)
    TextView mTvRecordtime;
    @Bind(R.id.tv_recordtime_point)
    TextView mTvRecordtimePoint;
    @Bind(R.id.rl_control)
    View mControlArea;
    @Bind(R.id.iv_remote_cam_setting)
    View mVRemoteCamSettingIco;
    @Bind(R.id.im_setting)
    ImageView settingImage;
    /**
     * The toolbar's settings menu item. It stays null until onPrepareOptionsMenu first runs, which
     * is why allControlWidgetEnable checks it.
     */
    private MenuItem mCamRefresh;
    /**
     * The shared camera from SJCamManager. It is set in onCreate and cleared in onDestroy after
     * the manager releases it.
     */
    private SJCamera mCamera;
    /**
     * Replaced by a new player on every startPlay call, so it refers to the player most recently
     * attached to a container.
     */
    private LiveStreamPlayer liveViewPlayer;
    /**
     * Pointer position at ACTION_DOWN, compared at ACTION_UP to tell a tap from a drag.
     */
    private float mDowX;
    private float mDowY;
    private boolean mFkSJ7Flag;
    private boolean isFirstRun;//是否首次打开此页面


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_control);
        // Views are bound before the camera check, so the fields are set even on the early-exit
        // path.
        ButterKnife.bind(this);
        // Without a registered camera the screen closes before any listener, player or camera
        // state is touched.
        if (!SJCamManager.hasCamera()) {
            finish();
            return;
        }
        // Marks the coming first onResume, which then skips the mode change because syncCamera
        // below already reflects the camera's state.
        isFirstRun = true;
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        //初始化SJCamera data manager
        mCamera = SJCamManager.getCamera();
        // The activity becomes the camera's listener before the camera's event listening starts,
        // and it receives onCameraEvent and the other callbacks from then on.
        mCamera.setCameraListener(this);
        mCamera.startCameraEventlistener();
        initAll();
        // The player is attached to the first container with empty callbacks, but nothing is
        // played here. The stream first starts when startPlay runs, from VIDEO_STREAM_REFRESH, the
        // settings icon or a later resume.
        liveViewPlayer = new GeneralVLCLiveStreamPlayer();
        liveViewPlayer.attach(viewPlayerContainer, new LiveStreamPlayerEvent() {
            @Override
            public void onFirstFrameRender() {

            }

            @Override
            public void onPlayComplete(boolean error) {

            }

            @Override
            public void onPlayPrepare() {

            }
        });

    }

    /**
     * Wires the toolbar back arrow, the toolbar menu and the mode tab to this activity, then
     * copies the camera's current state into the widgets.
     */
    private void initAll() {
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mToolbar.setOnMenuItemClickListener(this);
        mCamModeTab.setTabSelectListener(this);
        syncCamera();
    }

    /**
     * 同步相机数据
     */
    private void syncCamera() {
        RedPointLayout.setVisibility(mCamera.isRecording() ? View.VISIBLE:View.INVISIBLE);
        mTvRecordtime.setVisibility(mCamera.isRecording() ? View.VISIBLE : View.INVISIBLE);
        mTvRecordtimePoint.setVisibility(mCamera.isRecording() ? View.VISIBLE : View.INVISIBLE);
        selectCameraModel(mCamera.getCameraMode());

        // The same value is shown again by refreshResulotionDefaultValue whenever the camera
        // reports a resolution change.
        mTvResulotion.setText(mCamera.getCurrentResolutionValue());

        int cameraMode = mCamera.getCameraMode();
        // RECORD and RECORD_TIMELAPSE map to the record shutter and every other mode to the photo
        // one; onTabSelect uses the same mapping. For example, CAPTURE gives the photo shutter.
        int shutterMode = (cameraMode == SJCamera.CamMode.RECORD || cameraMode == SJCamera.CamMode.RECORD_TIMELAPSE)
                ? CamShutterWidget.MODE_RECORDE : CamShutterWidget.MODE_PHOTO;
        mShutter.changeMode(shutterMode);
        mShutter.status(mCamera.isRecording());

        // When the camera is already recording, the controls are locked the same way RECORD_START
        // locks them, leaving only the shutter usable so recording can be stopped, and the blink
        // loop is started.
        if (mCamera.isRecording()) {
            // The enable step is posted to the shutter's message queue, so it runs after the
            // current call chain returns rather than at once.
            mShutter.post(new Runnable() {
                @Override
                public void run() {
                    allControlWidgetEnable(false);
                    setViewEnable(mShutter, true);
                }
            });
            RedPointLayout.setVisibility(View.VISIBLE);
            mTvRecordtime.setVisibility(View.VISIBLE);
            mTvRecordtimePoint.setVisibility(View.VISIBLE);
            startRed();
        }

        Bundle bundle = mCamera.getCameraExInfo();
        if (bundle != null) {
            bundle.getBoolean("model_r_c");
        }
    }

    /**
     * 设置相机模式
     */
    private void selectCameraModel(int cameraMode) {
        // Only CAPTURE selects the capture tab; every other mode selects the record tab.
        int id = R.id.iv_cam_mode_record;
        if (cameraMode == SJCamera.CamMode.CAPTURE) {
            id = R.id.iv_cam_mode_capture;
        }
        mCamModeTab.setSelectTab(id, false);
    }

    private void showLoading(boolean show) {
        mLoading.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * 摄像机控制面板启动全功能开关（包括左上角所设置）
     */
    private void allControlWidgetEnable(boolean enableState) {
        // The menu item exists only once the options menu is prepared, so before that it is
        // skipped and only the widgets change.
        if (mCamRefresh != null) {
            mCamRefresh.setEnabled(enableState);
        }
        setViewEnable(mCamModeTab, enableState);
        setViewEnable(mIvResulotionMenu, enableState);
        setViewEnable(mIvMedialib, enableState);
        setViewEnable(mShutter, enableState);
    }

    private void setViewEnable(View v, boolean enabled) {
        if (v == null) {
            return;
        }
        // Disabled views are drawn at half opacity, so the enable state can be seen; a null view
        // is ignored.
        v.setAlpha(enabled ? 1.0f : 0.5f);
        v.setEnabled(enabled);
    }

    /**
     * 延时摄像显示提示页
     *
     * @param show true 显示提示页
     */
    private void showTimelapseTip(boolean show) {
        // Hiding a tip that is already gone does nothing. CAPTURE_TIMELAPSE shows the capture logo;
        // any other mode shows the record logo.
        if (mPreviewDisabledModeView.getVisibility() == View.GONE && !show) {
            return;
        }
        int id = mCamera.getCameraMode() == SJCamera.CamMode.CAPTURE_TIMELAPSE ?
                R.mipmap.ic_capture_timelapse_logo :
                R.mipmap.ic_record_timelapse_logo;
        mIvPreviewDisabledLogo.setImageResource(id);
        // For CAPTURE_TIMELAPSE on an LY camera only the logo is swapped and the tip's visibility
        // is left as it was.
        if (mCamera.getCameraMode() == SJCamera.CamMode.CAPTURE_TIMELAPSE &&
                mCamera.getCameraChip() == SJCamera.CamChip.LY) {
            return;
        }
        mPreviewDisabledModeView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * 分辨率设置
     */
    private void showResulotionMenu() {
        // Builds a single-choice dialog from the camera's resolution list; with no list, nothing
        // is shown.
        List<SJCameraSettingItem.Items> items = mCamera.getResolution();
        if (items == null) {
            return;
        }
        String[] values = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            values[i] = items.get(i).value;
        }
        // The current index preselects a row. Tapping a row sends its own index, so the second of
        // three labels sends 1. The label on screen updates only when the camera reports the
        // change through onCameraResolutionChange.
        int index = mCamera.getCurrentResolutionIndex();
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mCamera.changeResolution(which, null);
                dialog.dismiss();
            }
        };
        new AlertDialog.Builder(this).setSingleChoiceItems(values, index, listener).show();
    }

    /**
     * 打开摄像设置
     */
    private void onOpenCamSettingsClick() {
        startActivity(new Intent(this, CamSettingsActivity.class));
    }


    @OnClick({R.id.iv_close_remote_setting_ico, R.id.iv_shutdown, R.id.iv_take, R.id.iv_resulotion_menu, R.id.iv_medialib,R.id.im_setting})
    public void onClick(View v) {
        // All clickable controls share this method and are told apart by view id.
        switch (v.getId()) {
            // The im_setting icon restarts the preview through RefreshView; camera settings open
            // from the toolbar menu item instead.
            case R.id.im_setting:
                RefreshView();
                break;
            case R.id.iv_close_remote_setting_ico:
                mVRemoteCamSettingIco.setVisibility(View.GONE);
                break;
            case R.id.iv_shutdown:
                // Power-off asks first. Only the positive button shuts the camera down and closes
                // the screen, and the negative button just dismisses the dialog.
                new AlertDialog.Builder(this).setMessage(R.string.camcore_shutdown)
                        .setNegativeButton(R.string.dialog_cancel, null)
                        .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mCamera.shutdown();
                                finish();
                            }
                        }).show();
                break;
            case R.id.iv_take:
                // Controls stay disabled until a camera event such as CAPTURE_STOP, RECORD_START
                // or SHUTTER_ACTION_ERROR changes them again. The argument is the opposite of the
                // shutter's started state: a started shutter sends false and an idle one sends
                // true.
                allControlWidgetEnable(false);
                mCamera.shutter(!mShutter.isStart(), null);
                break;
            case R.id.iv_resulotion_menu:
                showResulotionMenu();
                break;
            case R.id.iv_medialib:
                startActivity(new Intent(this, MediaListActivity.class));
                break;
        }
    }

    /**
     * Stops the current player and plays again. startPlay also builds a fresh player, so this
     * gives a full preview restart.
     */
    public void RefreshView() {
        stopPlay();
        startPlay();
    }

    /**
     * Resizes the control area, the preview padding and the timer position in place for the new
     * orientation, using portrait or landscape dimension resources.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
          super.onConfigurationChanged(newConfig);
        ViewGroup.LayoutParams params = mControlArea.getLayoutParams();
        params.height = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ?
                getResources().getDimensionPixelSize(R.dimen.control_area_portait_height) :
                getResources().getDimensionPixelSize(R.dimen.control_area_landscape_height);
        mControlArea.setLayoutParams(params);

        int previewTopPadding = (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ?
                getResources().getDimensionPixelSize(R.dimen.preview_area_top) : 0);
        int bottomPadding = (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ?
                getResources().getDimensionPixelSize(R.dimen.preview_area_bottom) : 0);
        mPreviewArea.setPadding(mPreviewArea.getPaddingLeft(), previewTopPadding,
                mPreviewArea.getPaddingRight(), bottomPadding);
        RelativeLayout.LayoutParams recordeTimeLayoutParams =
                (RelativeLayout.LayoutParams) mTvRecordtime.getLayoutParams();
        // In portrait the timer margins are the raw pixel values 8 and 20 rather than dimension
        // resources, so they don't scale with screen density.
        recordeTimeLayoutParams.topMargin = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ? 8 :
                getResources().getDimensionPixelSize(R.dimen.recorde_time_landscape_top_margin);
        recordeTimeLayoutParams.rightMargin = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ? 20 :
                getResources().getDimensionPixelSize(R.dimen.recorde_time_landscape_right_margin);
        // A subject of 0 removes a rule, so portrait clears CENTER_HORIZONTAL and landscape clears
        // ALIGN_PARENT_RIGHT on the timer.
        recordeTimeLayoutParams.addRule(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ?
                RelativeLayout.CENTER_HORIZONTAL : RelativeLayout.ALIGN_PARENT_RIGHT, 0);
        // Controls hidden by a landscape tap (see dispatchTouchEvent) come back on turning to
        // portrait, and the toolbar then takes the control area's visibility.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT && mControlArea.getVisibility() == View.GONE) {
            mControlArea.setVisibility(View.VISIBLE);
        }
        mToolbar.setVisibility(mControlArea.getVisibility());
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // The menu_cam_refresh item opens CamSettingsActivity. Returning false reports every item
        // as unhandled.
        if (item.getItemId() == R.id.menu_cam_refresh) {
            onOpenCamSettingsClick();
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_cam_setting, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Keeps a reference to the settings item so allControlWidgetEnable can enable or disable
        // it together with the other controls.
        mCamRefresh = menu.findItem(R.id.menu_cam_refresh);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Left empty; mode changes reach the tab through the CAMERA_MODEL_CHANGE event in
     * onCameraEvent.
     */
    @Override
    public void onCameraModeChange() {
    }

    @Override
    public void onCameraBatteryChange(int levelValue) {
        mIvBattery.setBatteryLevel(levelValue);
    }

    @Override
    public void onCameraResolutionChange() {
        refreshResulotionDefaultValue();
    }

    private void refreshResulotionDefaultValue() {
        String defultResulotion = mCamera.getCurrentResolutionValue();
        // Concatenating with an empty string shows a null value as the text null.
        mTvResulotion.setText("" + defultResulotion);
    }

    @Override
    public void onCameraLostConnection() {
        // Shows the check_wifi toast and closes the screen.
        ToastUtils.show(this, R.string.check_wifi);
        finish();
    }

    @Override
    public void onCameraRecordTime(String recordTime) {
        // The camera supplies the timer text, which is shown as given.
        mTvRecordtime.setText(recordTime);
    }

    /**
     * Starts the blink loop. runnable shows the point and has hidePointHandler hide it 500 ms
     * later, and hidePointHandler reposts runnable 500 ms after that, giving one on/off cycle per
     * second.
     */
    private void startRed() {
        // Even with a delay of 0, runnable runs later on the handler's thread and not inside this
        // call.
        handler.postDelayed(runnable, 0);
    }

    private void stopRed() {
        // Drops pending runnable posts and hide messages and leaves the point hidden.
        handler.removeCallbacks(runnable);
        hidePointHandler.removeMessages(0);
        mTvRecordtimePoint.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onCameraEvent(int eventType, Bundle msgBundle) {
        // Cases fall through on purpose. RECORD_START and RECORD_TIMELAPSE_START show the timer and
        // then take CAPTURE_TIMELAPSE_START's shutter-only state. The two timelapse stops hide the
        // timelapse tip, then take RECORD_STOP's timer reset and CAPTURE_STOP's full re-enable.
        switch (eventType) {
            case SJCamera.CamEvent.RECORD_START:
            case SJCamera.CamEvent.RECORD_TIMELAPSE_START:
                mTvRecordtime.setVisibility(View.VISIBLE);
                mTvRecordtimePoint.setVisibility(View.VISIBLE);
                RedPointLayout.setVisibility(View.VISIBLE);
                startRed();
                //录像中只允许开关录像按钮
            case SJCamera.CamEvent.CAPTURE_TIMELAPSE_START:
                mShutter.start();
                allControlWidgetEnable(false);
                setViewEnable(mShutter, true);
                // RECORD_START never shows the timelapse tip; the timelapse starts do.
                if (eventType != SJCamera.CamEvent.RECORD_START) {
                    showTimelapseTip(true);
                }
                break;
            case SJCamera.CamEvent.RECORD_TIMELAPSE_STOP:
            case SJCamera.CamEvent.CAPTURE_TIMELAPSE_STOP:
                showTimelapseTip(false);
                //录像或延时录像结束后需恢复工作状态
            case SJCamera.CamEvent.RECORD_STOP:
                mTvRecordtime.setVisibility(View.INVISIBLE);
                mTvRecordtimePoint.setVisibility(View.INVISIBLE);
                RedPointLayout.setVisibility(View.INVISIBLE);
                mTvRecordtime.setText("");
                stopRed();
            case SJCamera.CamEvent.CAPTURE_STOP:
                mShutter.stop();
                allControlWidgetEnable(true);
                break;
            // Restarts the stream with a freshly built player (see startPlay).
            case SJCamera.CamEvent.VIDEO_STREAM_REFRESH:
                Console.log("刷新视频。。。");
                startPlay();
                break;
            // The tab follows a mode change made on the camera side.
            case SJCamera.CamEvent.CAMERA_MODEL_CHANGE:
                selectCameraModel(mCamera.getCameraMode());
                break;
            // Running out of storage stops like RECORD_STOP but leaves the timer text and any
            // timelapse tip as they were.
            case SJCamera.CamEvent.STORAGE_RUNOUT:
                ToastUtils.show(this, R.string.storage_runout);
                mShutter.stop();
                allControlWidgetEnable(true);
                mTvRecordtime.setVisibility(View.INVISIBLE);
                mTvRecordtimePoint.setVisibility(View.INVISIBLE);
                RedPointLayout.setVisibility(View.INVISIBLE);
                stopRed();
                break;
            // While the camera's own menu is open, the controls are locked and the preview is
            // stopped. MENU_OFF re-enables the controls but does not restart the preview here.
            case SJCamera.CamEvent.MENU_ON:
                mVRemoteCamSettingIco.setVisibility(View.VISIBLE);
                //远程相机设置进入，需禁用部分控制面板
                allControlWidgetEnable(false);
                stopPlay();
                break;
            case SJCamera.CamEvent.MENU_OFF:
                this.mVRemoteCamSettingIco.setVisibility(View.GONE);
                allControlWidgetEnable(true);
                mFkSJ7Flag = true;
                break;
            // BUSY and IDLE only toggle the controls, with no change to the shutter, timer or
            // preview.
            case SJCamera.CamEvent.BUSY:
                allControlWidgetEnable(false);
                break;
            case SJCamera.CamEvent.IDLE:
                allControlWidgetEnable(true);
                break;
            // A failed shutter action re-enables the controls that onClick or the volume keys
            // disabled, and leaves the shutter's started state alone.
            case SJCamera.CamEvent.SHUTTER_ACTION_ERROR:
                ToastUtils.show(this, R.string.camcore_tip_check_sdcard);
                allControlWidgetEnable(true);
                break;
            case SJCamera.CamEvent.PREVIEW_VIDEO_STOP:
                stopPlay();
                break;
            // A reset opens CamConnectionActivity and closes this screen.
            case SJCamera.CamEvent.RESET_CAMERA:
                Intent intent = new Intent(this,CamConnectionActivity.class);
                startActivity(intent);
                finish();
                break;
        }
    }


    /**
     * Stream URLs that start with rtsp in any case play in viewPlayerContainer, and all others
     * play in viewPlayerContainer2. For example, a URL beginning RTSP: is lowercased first and
     * still takes the first container.
     */
    private void startPlay() {
        // The player is null only if onCreate never got past the camera check, and then nothing is
        // played.
        if(liveViewPlayer == null)
            return;
        if(mCamera != null){
            if(mCamera.getPreviewVideoUrl().toLowerCase().startsWith("rtsp")){
                // Both containers are emptied before the new player attaches, so the chosen
                // container starts empty and the other one stays empty.
                viewPlayerContainer2.removeAllViews();
                viewPlayerContainer.removeAllViews();
                liveViewPlayer = new GeneralVLCLiveStreamPlayer();
                liveViewPlayer.attach(viewPlayerContainer, new LiveStreamPlayerEvent() {
                    @Override
                    public void onFirstFrameRender() {

                    }

                    @Override
                    public void onPlayComplete(boolean error) {

                    }

                    @Override
                    public void onPlayPrepare() {

                    }
                });
            }else {
                viewPlayerContainer2.removeAllViews();
                viewPlayerContainer.removeAllViews();
                liveViewPlayer = new GeneralVLCLiveStreamPlayer();
                liveViewPlayer.attach(viewPlayerContainer2, new LiveStreamPlayerEvent() {
                    @Override
                    public void onFirstFrameRender() {

                    }

                    @Override
                    public void onPlayComplete(boolean error) {

                    }

                    @Override
                    public void onPlayPrepare() {

                    }
                });
            }
            // The URL is read again here, after the container choice, and handed to the newly
            // attached player.
            liveViewPlayer.play(mCamera.getPreviewVideoUrl());
        }
    }

    private void stopPlay() {
        // Tolerates a missing player, so onPause and RefreshView can call it at any point.
        if (liveViewPlayer != null) {
            liveViewPlayer.stop();
        }
    }

    /**
     * Both handlers are created with the activity on the UI thread, so the blink steps run there
     * and can touch views.
     */
    private Handler handler = new Handler();
    private Runnable runnable = new Runnable() {

        @Override
        public void run() {
            mTvRecordtimePoint.setVisibility(View.VISIBLE);
            // Message 0 is the one stopRed removes, which is what breaks the cycle.
            hidePointHandler.sendEmptyMessageDelayed(0, 500);
        }
    };
    private Handler hidePointHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            mTvRecordtimePoint.setVisibility(View.INVISIBLE);
            handler.postDelayed(runnable, 500);

        }

    };

    /**
     * On resumes after the first, the camera is put back into RECORD if it reports RECORD,
     * otherwise into CAPTURE. The preview restarts only after the camera confirms; on an error it
     * stays stopped.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mCamera != null) {
            // The camera is told of the resume first, before any mode change is sent.
            mCamera.onResume();
        }
        if (!isFirstRun) {
            // For example, a camera in RECORD_TIMELAPSE or CAPTURE_TIMELAPSE is sent CAPTURE,
            // since only RECORD itself is kept.
            int cameraMode = (mCamera.getCameraMode() == SJCamera.CamMode.RECORD) ? SJCamera.CamMode.RECORD : SJCamera.CamMode.CAPTURE;
            Log.d("45645657756", "changeCameraMode:  -----------------  onResume");
            mCamera.changeCameraMode(cameraMode, new SJCamResponseListener<SJCamResponse>() {
                @Override
                public void onResponseSuccess(SJCamResponse item) {
                    startPlay();
                }

                @Override
                public void onResponseError() {

                }
            });
        }
        // Cleared on every resume, so only the first resume after onCreate is skipped.
        isFirstRun = false;

    }

    @Override
    protected void onPause() {
        super.onPause();
        // The preview stops before the camera is told of the pause. onResume restarts it only
        // after a successful mode change.
        stopPlay();
        if (mCamera != null) {
            mCamera.onPause();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the blink loop, then releases the shared camera. Clearing mCamera makes later
        // startPlay calls do nothing.
        stopRed();
        SJCamManager.release();
        mCamera = null;
    }

    @Override
    public void onTabSelect(View cameraModeTab) {
        // Only the capture tab maps to CAPTURE; any other tab maps to RECORD. Nothing is sent when
        // the camera is already in that mode. The shutter mode changes at once, before the camera
        // answers.
        int cameraMode = (cameraModeTab.getId() == R.id.iv_cam_mode_capture) ? SJCamera.CamMode.CAPTURE : SJCamera.CamMode.RECORD;
        int shutterMode = (cameraMode == SJCamera.CamMode.RECORD || cameraMode == SJCamera.CamMode.RECORD_TIMELAPSE)
                ? CamShutterWidget.MODE_RECORDE : CamShutterWidget.MODE_PHOTO;
        if (cameraMode != mCamera.getCameraMode()) {
            mShutter.changeMode(shutterMode);
            Log.d("45645657756", "changeCameraMode:  -----------------  onTabSelect");
            mCamera.changeCameraMode(cameraMode, null);
        }
    }

    /**
     * Watches every touch before the views see it, so a tap in landscape can toggle the toolbar
     * and the control area.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The toggle zone is the strip between the toolbar's bottom and the control area's top,
        // read again on each event.
        int toolbarBottom = mToolbar.getTop() + mToolbar.getHeight();
        int controlAreaTop = mControlArea.getTop();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDowX = ev.getX();
                mDowY = ev.getY();
                break;
            case MotionEvent.ACTION_UP:
                // A tap means the pointer moved at most 5 pixels on each axis. For example, a down
                // at (100, 200) and an up at (104, 203) counts, while an up at (106, 200) does
                // not. Only landscape taps inside the strip toggle, and the control area then
                // copies the toolbar's new visibility.
                if (Math.abs(mDowX - ev.getX()) <= 5 && Math.abs(mDowY - ev.getY()) <= 5) {
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        if (ev.getAction() == MotionEvent.ACTION_UP && ev.getY() > toolbarBottom && ev.getY() < controlAreaTop) {

                            mToolbar.setVisibility(mToolbar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                            mControlArea.setVisibility(mToolbar.getVisibility());
                        }
                    }
                }
                break;

        }
        // The event is always passed on, so the tapped views still receive it.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The volume keys act as a second shutter.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP://音量加减键快门
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                System.out.println("==================++++++");
                // Like the shutter button: nothing while the shutter is disabled, once per press.
                if (!mShutter.isEnabled() || event.getRepeatCount() > 0) {
                    return true;
                }
                allControlWidgetEnable(false);
                mCamera.shutter(!mShutter.isStart(), null);
                // Returning true consumes the key, so the press does not change the volume.
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }
}

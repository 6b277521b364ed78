/*
 * Abstract base for a Wi-Fi camera driver. Subclasses carry out the network commands (connect,
 * shutter, settings, media, battery), while this class holds the parsed setting list, the last
 * reported mode and recording state, and forwards events to one OnCameraListener plus a list of
 * one-shot disconnect listeners. After connecting, a subclass calls setCameraParams, which loads
 * the model's parameter set, parses it into mSettingItems and picks the three resolution items.
 * The resolution getters then choose among those items by the mode last stored through
 * syncCamMode. Static helpers detect the chip from the Wi-Fi remote IP and cache it in a field
 * shared by all instances.
 */
package com.melvevex.camera.core;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.melvevex.camera.R;
import com.melvevex.camera.core.callback.OnCameraDisconnectListener;
import com.melvevex.camera.core.callback.OnCameraListener;
import com.melvevex.camera.core.callback.OnConnectionCameraListener;
import com.melvevex.camera.core.callback.OnRefreshCameraConfigListener;
import com.melvevex.camera.core.callback.SJCamResponseListener;
import com.melvevex.camera.core.params.CameraParamModel;
import com.melvevex.camera.core.params.CameraParamPresenter;
import com.melvevex.camera.core.params.ParamInterceptor;
import com.melvevex.camera.model.MediaModel;
import com.melvevex.camera.utils.PreferencesUtils;
import com.melvevex.camera.utils.SJCamTools;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class SJCamera {
    private static final String TAG = "SJCamera";
    /**
     * Each default address can be replaced by a JVM system property of the same key;
     * isConnectionCamWifi compares the Wi-Fi remote IP with AMBAHOST and LYHOST.
     */
    public static final String LYHOST = System.getProperty("camera.ly.host", "192.168.1.254");
    public static final String AMBAHOST = System.getProperty("camera.amba.host", "192.168.42.1");
    public static final String ALLWINNERHOST = "192.168.100.1";
    //创建监听；
    private OnCameraListener mCameraListener;
    /**
     * Fifteen seconds in milliseconds: 1000 * 15 = 15000.
     */
    public static final int BATTERY_STATE_TIME = 1000 * 15;
    /**
     * Null until setCameraParams parses a configuration; isConnection treats any non-null list,
     * even an empty one, as connected.
     */
    protected List<SJCameraSettingItem> mSettingItems;
    /**
     * Created lazily by addCameraDisconnectListener; syncCameraLostConnection fires each entry
     * once and then drops the list, so listeners must register again after a disconnect.
     */
    private List<OnCameraDisconnectListener> mDisconnectListeners;
    /**
     * The three resolution fields are filled by initData from items whose isQuickSettings is 1, 2
     * or 3; they keep their earlier value if a newer setting list has no item with that code.
     */
    protected SJCameraSettingItem mImageResolution;//拍照分辨率；
    protected SJCameraSettingItem mVideoResolution;//常规视频分辨率；
    protected SJCameraSettingItem mTlVideoResolution;//延时视频分辨率；
    /**
     * Written only through syncRecordingStatus, so it reflects the last state a subclass reported,
     * not a live query.
     */
    private boolean isRecording;
    private boolean isPreviewVideo;
    private int mCamMode;
    /**
     * Static, so every instance shares it; each call to isConnectionCamWifi overwrites it.
     */
    private static int sCurrentChip;
    private boolean isDebug;
    private boolean isPanoramCam;

    /**
     * Codes passed to OnCameraListener.onCameraEvent through sendCamEvent; the numbering skips
     * from 19 to 24.
     */
    public interface CamEvent {
        int RECORD_START = 1;
        int RECORD_STOP = 2;
        int CAPTURE_START = 3;
        int CAPTURE_STOP = 4;
        int RECORD_TIMELAPSE_START = 5;
        int RECORD_TIMELAPSE_STOP = 6;
        int CAPTURE_TIMELAPSE_START = 7;
        int CAPTURE_TIMELAPSE_STOP = 8;
        int VIDEO_STREAM_REFRESH = 9;
        int CAMERA_MODEL_CHANGE = 10;
        int STORAGE_RUNOUT = 11;
        int MENU_ON = 12;
        int MENU_OFF = 13;
        int BUSY = 14;
        int IDLE = 15;
        int SHUTTER_ACTION_ERROR = 16;
        int PREVIEW_VIDEO_STOP = 17;
        int RESET_CAMERA = 18;//后台返回重置相机成功;
        int SYNC_CONFIG_FINISH = 19;//后台同步相机配置完成。
        int CAPTURE_SHOOT_START = 24;//图像操作－开启拍摄
        int CAPTURE_SHOOT_STOP = 25;//图像操作－关闭拍摄
        int SDCard_FreeSpace = 26;//SD卡剩余空间
    }

    /**
     * enum :
     * 媒体类型
     */
    public enum MediaType{
        PHOTO,
        VIDEO,
        ALL;
    };

    /**
     * Values stored in sCurrentChip; NOT (-1) means Wi-Fi is off or the remote IP matched no known
     * host.
     */
    public interface CamChip {
        int NOT = -1;
        int AMB = 1;
        int LY = 2;
        int ALLWINNER = 3;
    }

    /**
     * Values held in mCamMode that pick the resolution item; SHOOT_CAPTURE has no case in the
     * resolution getters, so it yields null there.
     */
    public interface CamMode {
        int CAPTURE = 0;
        int RECORD = 1;
        int PLAYBACK = 2;
        int RECORD_TIMELAPSE = 3;
        int CAPTURE_TIMELAPSE = 4;
        int SHOOT_CAPTURE = 5;
    }

    public interface ChangeCAMMode {
        int PHOTO = 0;
        int LVIEW = 1;
        int PLAYBACK = 2;
    }

    public void setCameraListener(OnCameraListener cameraListener) {
        mCameraListener = cameraListener;
    }

    /**
     * Each sync method forwards to the listener only when one is set; otherwise the update is
     * dropped.
     */
    protected void syncCameraBatteryChange(int battery) {
        if (hasCameraListener()) mCameraListener.onCameraBatteryChange(battery);
    }

    protected void syncCameraResolutionChange() {
        if (hasCameraListener()) mCameraListener.onCameraResolutionChange();
    }

    protected void syncCameraModeChange() {
        if (hasCameraListener()) mCameraListener.onCameraModeChange();
    }

    /**
     * The main listener is told first, then every disconnect listener is called once before the
     * list is cleared and nulled.
     */
    protected void syncCameraLostConnection() {
        if (hasCameraListener()) mCameraListener.onCameraLostConnection();
        //同步执行disconnect的请求；
        if (mDisconnectListeners != null && mDisconnectListeners.size() > 0) {
            for (OnCameraDisconnectListener onCameraDisconnectListener : mDisconnectListeners) {
                onCameraDisconnectListener.onCameraDisconnectListener();
            }
            mDisconnectListeners.clear();
            mDisconnectListeners = null;
        }
    }

    protected void syncCameraRecordTime(String recordTime) {
        if (hasCameraListener()) mCameraListener.onCameraRecordTime(recordTime);
    }

    public void removeCameraDisconnectListener(OnCameraDisconnectListener onCameraDisconnectListener) {
        if (mDisconnectListeners != null) {
            mDisconnectListeners.remove(onCameraDisconnectListener);
        }
    }

    /**
     * Duplicates are not checked, so a listener added twice is called twice on disconnect.
     */
    public void addCameraDisconnectListener(OnCameraDisconnectListener onCameraDisconnectListener) {
        if (mDisconnectListeners == null) {
            mDisconnectListeners = new ArrayList<>();
        }
        mDisconnectListeners.add(onCameraDisconnectListener);
    }

    protected boolean hasCameraListener() {
        return mCameraListener != null;
    }

    /**
     * config may be null; the one-argument overload always passes null.
     */
    protected void sendCamEvent(int event, Bundle config) {
        if (hasCameraListener()) mCameraListener.onCameraEvent(event, config);
    }

    protected void sendCamEvent(int event) {
        sendCamEvent(event, null);
    }
    //=========================================================
    public abstract void connection(Context context, OnConnectionCameraListener cameraListener);

    //判断是否链接相机wifi；
    public static boolean isConnectionCamWifi(Context context) {
        if (SJCamTools.isWifiOpened(context)) {
            String wifiRemoteIp = SJCamTools.getWifiRemoteIp(context);
            if (TextUtils.equals(wifiRemoteIp, AMBAHOST)) {
                sCurrentChip = CamChip.AMB;
                return true;
            } else if (TextUtils.equals(wifiRemoteIp, LYHOST)) {
                sCurrentChip = CamChip.LY;
                return true;
            } else {
                sCurrentChip = CamChip.NOT;
                return false;
            }
        }
        sCurrentChip = CamChip.NOT;
        return false;
    }

    /**
     * Each chip check re-runs the Wi-Fi test, so it reflects the current network and also
     * overwrites the shared static chip.
     */
    public static boolean isAMbACamera(Context context) {
        isConnectionCamWifi(context);
        return sCurrentChip == CamChip.AMB;
    }

    public static boolean isLYCamera(Context context) {
        isConnectionCamWifi(context);
        return sCurrentChip == CamChip.LY;
    }

    public static boolean isAllwinnerCamera(Context context) {
        isConnectionCamWifi(context);
        return sCurrentChip == CamChip.ALLWINNER;
    }

    public abstract int getCameraChip();

    /**
     * 设置参数；
     *
     * @param context
     * @param infoModel      相机配置信息；
     * @param interceptor    相机配置参数拦截；
     * @return 相机参数配置；
     */
    protected List<SJCameraSettingItem> setCameraParams(Context context, CameraInfoModel infoModel, ParamInterceptor interceptor) {
        //新参数配置；
        isPanoramCam = false;
        // A null info model or an empty model name returns null without touching the existing
        // setting list.
        if (infoModel != null && !TextUtils.isEmpty(infoModel.getCameraModel())) {
            //重置一些内容；
            if(mSettingItems != null) mSettingItems.clear();
            /**
             * !!! 这里会判断相机指令集；
             */
            CameraParamPresenter cameraParamPresenter = new CameraParamPresenter(context);
            // When no parameter model is found, or it is disabled, this returns null after the old
            // list has been cleared but not nulled, so isConnection still reports true if a list
            // existed before.
            CameraParamModel cameraParamModel = cameraParamPresenter.getParams(infoModel.getCameraModel(), interceptor);
            if(cameraParamModel == null || !cameraParamModel.isEnable()) return null;
            // The returned Bundle is ignored here; the call runs before parsing so the subclass
            // can load extra camera info first.
            getCameraExInfo();
            // Replaces the list object outright, and initData then re-selects the resolution items
            // from it.
            mSettingItems = cameraParamPresenter.parseCameraParams(cameraParamModel);
            //初始数据；
            initData();
            return mSettingItems;
        }
        return null;
    }

    /**
     * 返回相机所有拍摄指令；
     *
     * @return
     */
    public List<SJCameraSettingItem> getAllCommands() {
        // Builds a new list on each call; null items, items with an empty cmd and CATEGORY headers
        // are skipped. The result is empty, not null, when no configuration is loaded.
        List<SJCameraSettingItem> commands = new ArrayList<>();
        if (mSettingItems != null) {
            for (SJCameraSettingItem settingItem : mSettingItems) {
                if (settingItem == null || TextUtils.isEmpty(settingItem.cmd) || settingItem.type == SJCameraSettingItem.Type.CATEGORY)
                    continue;
                commands.add(settingItem);
            }
        }
        return commands;
    }

    /**
     * Returns the live list, not a copy, and null before any configuration is parsed.
     */
    public List<SJCameraSettingItem> getCameraParams() {
        return mSettingItems;
    }

    /**
     * Every item is scanned, so if several share a quick-settings code the last one wins; code 0
     * and other codes are ignored.
     */
    private void initData() {
        if (mSettingItems == null || mSettingItems.size() == 0) return;
        for (SJCameraSettingItem command : mSettingItems) {
            switch (command.isQuickSettings){
                case 1:
                    mImageResolution = command;
                    break;
                case 2:
                    mVideoResolution = command;
                    break;
                case 3:
                    mTlVideoResolution = command;
                    break;
            }
        }
    }

    /**
     * Linear search in list order where the first match wins; because TextUtils.equals treats two
     * nulls as equal, a null command matches an item whose cmd is null.
     */
    protected SJCameraSettingItem getSettingItem(String command) {
        if (mSettingItems == null || mSettingItems.size() == 0) return null;
        for (SJCameraSettingItem item : mSettingItems) {
            if (item != null && TextUtils.equals(item.cmd, command))
                return item;
        }
        return null;
    }

    /**
     * 同步Ui的默认值；主要针对无法直接获取默认值的设备；也可针对部分初始值不对的默认值；
     *
     * @param defaultValues key :cmd ; value: 默认值；
     */
    protected void syncSettingDefaultValue(Map<String, String> defaultValues) {
        // Every item is overwritten: an item missing from the map, or mapped to an empty string,
        // gets "0". For example, {"1002":"3"} sets item 1002 to "3" and all other items to "0".
        if (mSettingItems == null || mSettingItems.size() == 0 || defaultValues == null || defaultValues.size() == 0) {
            log(Log.INFO, "syncSettingDefaultValue--->>>失败！SJCameraSettingItem:List or defaultValues:Map is null");
            return;
        }
        for (SJCameraSettingItem settingItem : mSettingItems) {
            String paramValue = defaultValues.get(settingItem.cmd);
            if (TextUtils.isEmpty(paramValue)) paramValue = "0";
            settingItem.paramValue = paramValue;
        }
    }

    protected void syncSettingDefaultValue(String cmd, String defaultValue) {
        // Unlike the map overload, only the matching item changes, and an empty value is refused
        // rather than turned into "0".
        if (mSettingItems == null || mSettingItems.size() == 0 || TextUtils.isEmpty(cmd) || TextUtils.isEmpty(defaultValue)) {
            log(Log.INFO, "syncSettingDefaultValue--->>>失败！");
            return;
        }
        SJCameraSettingItem settingItem = getSettingItem(cmd);
        if (settingItem != null) {
            settingItem.paramValue = defaultValue;
        }
    }

    public abstract void setting(String command, String paramValue, SJCamResponseListener<SJCamResponse> responseListener);

    /**
     * Map keys are item cmds and each value list becomes that item's option commands by position;
     * keys with no matching item are skipped.
     */
    protected void syncSettingCmd(Map<String, List<String>> cmds) {
        if (mSettingItems == null || mSettingItems.size() == 0 || cmds == null || cmds.size() == 0) {
            log(Log.INFO, "syncSettingCmd--->>>失败！SJCameraSettingItem:List or cmds:Map is null");
            return;
        }
        for (Map.Entry<String, List<String>> entry : cmds.entrySet()) {
            SJCameraSettingItem settingItem = getSettingItem(entry.getKey());
            if (settingItem != null && !TextUtils.isEmpty(settingItem.cmd)) {
                settingItem.setListCommand(entry.getValue());
            }
        }
    }

    /**
     * @param cmd
     * @param commandList  同步索引对应指令；
     */
    protected void syncSettingCmd(String cmd, List<String> commandList) {
        // No guard on commandList here; setListCommand itself returns when it is null.
        SJCameraSettingItem settingItem = getSettingItem(cmd);
        if (settingItem != null && !TextUtils.isEmpty(settingItem.cmd)) {
            settingItem.setListCommand(commandList);
        }
    }

    protected boolean isConnection() {
        return mSettingItems == null ? false : true;
    }

    //===================相机控制部分======================
    public abstract String getPreviewVideoUrl();//拿到相机取流地址；

    public abstract void changeCameraMode(int mode, SJCamResponseListener<SJCamResponse> responseListener);

    public abstract void getSDCardFreeSpace();

    public abstract void shutter(boolean isRecordVideo, SJCamResponseListener<SJCamResponse> responseListener);

    /**
     * @param fileName             删除文件名
     * @param responseListener
     */
    public abstract void deleteMediaFile(String fileName, SJCamResponseListener<SJCamResponse> responseListener);

    /**
     * @param fileName             删除文件名
     */
    public abstract boolean deleteMediaFile(String fileName);

    /**
     * 文件列表
     * @param responseListener
     */
    public abstract void getMediaList(@NonNull MediaType mediaType, @NonNull SJCamResponseListener<List<MediaModel>> responseListener);
    /**
     * Does nothing by default; subclasses may override it.
     */
    public void refreshCameraConfig(){

    }

    /**
     * 重置相机；
     *
     * @param responseListener
     */
    public abstract void reSetCamera(SJCamResponseListener<SJCamResponse> responseListener);

    /**
     * 关机;
     */
    public abstract void shutdown();

    /**
     * 修改相机名称，密码；
     *
     * @param ssid
     * @param password
     * @param responseListener
     */
    public abstract void setCameraWifi(String ssid, String password, SJCamResponseListener<SJCamResponse> responseListener);

    /**
     * 初始化相机ex;
     */
    public abstract Bundle getCameraExInfo();

    /**
     * 获取电量；
     */
    public abstract void refreshBatteryStatus();

    /**
     * 格式化sdcard;
     */
    public abstract void formatCameraSDCard(SJCamResponseListener<SJCamResponse> responseListener);

    /**
     * Timelapse recording falls back to the normal video resolution when no timelapse item exists;
     * playback, SHOOT_CAPTURE and unknown modes return null.
     */
    public SJCameraSettingItem getCurrentResolution() {
        SJCameraSettingItem currentResolution = null;
        int currentMode = getCameraMode();
        switch (currentMode) {
            case CamMode.CAPTURE:
            case CamMode.CAPTURE_TIMELAPSE:
                currentResolution = mImageResolution;
                break;
            case CamMode.RECORD:
                currentResolution = mVideoResolution;
                break;
            case CamMode.RECORD_TIMELAPSE:
                currentResolution = mTlVideoResolution == null  ? mVideoResolution : mTlVideoResolution;
                break;
            case CamMode.PLAYBACK:
                break;
        }
        return currentResolution;
    }

    /**
     * Returns "" when there is no resolution for the mode; getDefaultValue also updates the item's
     * paramValueIndex.
     */
    public String getCurrentResolutionValue() {
        SJCameraSettingItem currentResolution = this.getCurrentResolution();
        return currentResolution != null ? currentResolution.getDefaultValue() : "";
    }

    /**
     * Returns 0 both when no resolution applies and when the first option is selected; if
     * paramValue matches no option, the item's earlier paramValueIndex is returned.
     */
    public int getCurrentResolutionIndex() {
        SJCameraSettingItem currentResolution = this.getCurrentResolution();
        return currentResolution != null ? currentResolution.getDefaultId() : 0;
    }

    /**
     * Cases fall through on purpose. In CAPTURE with no image resolution but a video one, the
     * video list is returned; in RECORD with neither video item present, the timelapse branch
     * returns null. The returned list may itself be null.
     */
    public List<SJCameraSettingItem.Items> getResolution() {
        int currentMode = getCameraMode();
        switch (currentMode) {
            case CamMode.CAPTURE:
            case CamMode.CAPTURE_TIMELAPSE:
                if (mImageResolution != null) return mImageResolution.list;
                //没有拍照分辨率时，依次退回到视频分辨率；
            case CamMode.RECORD:
                if (mVideoResolution != null) return mVideoResolution.list;
            case CamMode.RECORD_TIMELAPSE:
                // Reached in RECORD_TIMELAPSE or by falling through when no video resolution
                // exists.
                if(mVideoResolution == null && mTlVideoResolution == null)return null;
                return (mTlVideoResolution == null  ? mVideoResolution : mTlVideoResolution).list;
            case CamMode.PLAYBACK:
                break;
        }
        return null;
    }

    /**
     * 更换分辨率；
     *
     * @param responseListener
     */
    public abstract void changeResolution(int index, SJCamResponseListener<SJCamResponse> responseListener);

    public abstract void startCameraEventlistener();

    /**
     * Subclasses report state through these setters; nothing here checks that the mode is one of
     * the CamMode values.
     */
    protected void syncRecordingStatus(boolean recordingStatus) {
        isRecording = recordingStatus;
    }

    protected void syncCamMode(int mode) {
        mCamMode = mode;
    }

    public boolean isRecording() {
        return isRecording;
    }

    public int getCameraMode() {
        return mCamMode;
    }

    /**
     * Only the main listener is dropped; disconnect and refresh-config listeners stay registered.
     */
    public void release() {
        mCameraListener = null;
    }

    //同步相机时间；
    public abstract void syncCameraClock();

    /**
     * 刷新相机参数配置
     */
    private OnRefreshCameraConfigListener mConfigListener;

    public void setRefreshConfigListener(OnRefreshCameraConfigListener configListener){
        mConfigListener = configListener;
    }

    /**
     * Public trigger for the refresh-config listener; it does nothing when none is set.
     */
    public void syncRefreshCameraConfig(){
        if(mConfigListener != null) mConfigListener.onRefreshCameraConfig();
    }

    /**
     * onResume and onPause toggle the flag that subclasses read through isPreviewVideo; it starts
     * as false.
     */
    public void onResume() {
        isPreviewVideo = true;
    }

    public void onPause() {
        isPreviewVideo = false;
    }

    protected boolean isPreviewVideo() {
        return isPreviewVideo;
    }

    private void setDebug(boolean debug) {
        isDebug = debug;
    }

    /**
     * Messages are printed only when isDebug is true, and it starts as false.
     */
    protected void log(int level, String msg) {
        if (isDebug) Log.println(level, TAG, msg);
    }

    /**
     * Both callbacks fire independently: passing both calls success on the first and then error on
     * the second, and passing null skips either one.
     */
    protected void postResponseListener(SJCamResponseListener responseListener, Object response, SJCamResponseListener errorListener) {
        if (responseListener != null) responseListener.onResponseSuccess(response);
        if (errorListener != null) errorListener.onResponseError();
    }

    /**
     * Stores the model name under the preference key "cameraModel".
     */
    public static void setUseCameraModel(Context context, String CameraModel) {
        PreferencesUtils.putString(context, "cameraModel", CameraModel);
    }
    /**
     * Returns the same drawable whatever context is passed.
     */
    public static int getCameraModelConver(Context context) {
        return R.mipmap.ic_connet;
    }
}

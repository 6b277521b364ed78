/*
 * Controls a camera through numbered text commands sent by LYCameraProtocol, and turns each reply
 * into a listener call, a CameraHandler event or shared state synced through SJCamera methods.
 * connection runs syncConnection on the protocol's executor: the firmware version picks the photo
 * preview URL kind, the camera is put in RECORD mode, and card state, record time, settings, menu
 * option lists and video resolutions are fetched and parsed into setting items before success is
 * posted. Once connected, startCameraEventlistener opens a socket on port 3333, and its text
 * arrives in onReadData as recording notifications and record time. Responses the protocol hands
 * to onResponseCallback resync mode, resolution and battery. changeCameraMode sets mPreVideoUrl,
 * which getPreviewVideoUrl returns.
 */
package com.melvevex.camera.ly;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.melvevex.camera.App;
import com.melvevex.camera.R;
import com.melvevex.camera.core.CameraHandler;
import com.melvevex.camera.core.CameraInfoModel;
import com.melvevex.camera.core.SJCamResponse;
import com.melvevex.camera.core.SJCamera;
import com.melvevex.camera.core.SJCameraSettingItem;
import com.melvevex.camera.core.SocketHelper;
import com.melvevex.camera.core.callback.OnConnectionCameraListener;
import com.melvevex.camera.core.callback.SJCamResponseListener;
import com.melvevex.camera.model.MediaModel;
import com.melvevex.camera.utils.Console;
import com.melvevex.camera.utils.SJCamTools;

import java.io.ByteArrayInputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;

/**
 * Acts as the protocol's ResponseCallback and as the listener of the event socket, so replies and
 * socket messages both enter through this object.
 */
public class LYCamera extends SJCamera implements ResponseCallback, SocketHelper.SocketListener {

    public static final String THUMB_SUFFIX = "?custom=1&cmd=4001";
    /**
     * Used by parseHtmlMediaList on HTML with its newlines removed. The lazy groups capture, in
     * order, the link path, the bold file name, and the two right-aligned cells read as size and
     * time.
     */
    private static final String LY_MEDIA_PARSER = "<tr><td><a href=\"(.*?)\"><b>(.*?)</b></a><td align=right>(.*?)<td align=right>(.*?)<td align=right><a href=";
    /**
     * Passed to SocketHelper as its third argument when the event socket on port 3333 is built.
     */
    private static final int EVENT_REC_TIMEOUT = 100000;
    private final LYCameraProtocol mProtocol;
    private final CameraHandler mHandler;
    /**
     * Created only by startCameraEventlistener. Each connection attempt releases it and sets it to
     * null, so the next startCameraEventlistener call builds a fresh socket.
     */
    private SocketHelper mSocketHelper;
    /**
     * Starts as the RTSP stream on port 554. changeCameraMode replaces it before each mode
     * command, so it follows the mode most recently requested, whether or not the camera accepted
     * it.
     */
    private String mPreVideoUrl = "rtsp://" + LYHOST + ":554/xxx.mp4";
    /**
     * Set from the firmware version in syncConnection: 1 for "rtsp", 2 for "http", -1 otherwise.
     * getPhotoPreviewUrl only tests for 1, so 2 and -1 both give the HTTP URL on port 8192.
     */
    private int photoPreviewUrlType = -1;

    /**
     * The protocol reports responses back to this object, and the handler is bound to it so that
     * queued events reach this camera.
     */
    public LYCamera() {
        mProtocol = new LYCameraProtocol();
        mProtocol.setResponseCallback(this);
        mHandler = new CameraHandler(this);
    }

    @Override
    public void getSDCardFreeSpace() {
        mProtocol.sendCmd(Cmd.GET_DISK_SPACE, new SJCamResponseListener<SJCamResponse>() {
            @Override
            public void onResponseSuccess(SJCamResponse response) {
                if (response.isSuccess()) {
                    long value = Long.parseLong(response.getValue());
                    App.getApp().setSDCardFreeSpaceNum((float) (value / 1024.0 / 1024.0));
                }
            }

            @Override
            public void onResponseError() {
                mHandler.sendCamEvent(CamEvent.SDCard_FreeSpace, null);
            }
        });
    }

    @Override
    public void connection(Context context, final OnConnectionCameraListener listener) {
        if (listener == null) return;
        final Context applicationContext = context.getApplicationContext();
        mProtocol.execute(new Runnable() {
            @Override
            public void run() {
                // Drops any event socket from an earlier connection before the new handshake.
                // startCameraEventlistener then opens a new one.
                if (mSocketHelper != null) {
                    mSocketHelper.release();
                    mSocketHelper = null;
                }
                syncConnection(applicationContext, listener);
            }
        });

    }

    @Override
    public void startCameraEventlistener() {
        if (!isConnection())
            return;
        if (this.mSocketHelper == null) {
            this.mSocketHelper = new SocketHelper(LYHOST, 3333, EVENT_REC_TIMEOUT);
            this.mSocketHelper.addSocketListener(this);
            this.mSocketHelper.startSocket(true);
        }
    }

    @Override
    public void shutter(boolean isRecordVideo, final SJCamResponseListener<SJCamResponse> listener) {
        int mode = getCameraMode();
        // CAPTURE and CAPTURE_TIMELAPSE send CAPTURE, and every other mode sends RECORD. The
        // parameter is 1 only for RECORD with isRecordVideo, so CAPTURE always sends 0.
        final int cmd = (mode == CamMode.CAPTURE || mode == CamMode.CAPTURE_TIMELAPSE) ? Cmd.CAPTURE : Cmd.RECORD;
        mProtocol.sendCmdWithPar(cmd, cmd == Cmd.RECORD && isRecordVideo ? 1 : 0, new SJCamResponseListener<SJCamResponse>() {
            @Override
            public void onResponseSuccess(final SJCamResponse response) {
                // The mode is read again when the reply arrives, so these branches follow the mode
                // at reply time, not at send time. CAPTURE_STOP is sent in CAPTURE mode before the
                // listener runs, even when the reply failed.
                if (getCameraMode() == CamMode.CAPTURE) {
                    sendCamEvent(CamEvent.CAPTURE_STOP);
                }
                postResponseListener(listener, response, null);
                // The shutter sound plays only for a successful reply while video preview is on.
                // The player releases itself on completion, and its error handler starts it again
                // and returns false.
                if (getCameraMode() == CamMode.CAPTURE && response.isSuccess() && isPreviewVideo()) {
                    final MediaPlayer player = MediaPlayer.create(App.getApp().getApplicationContext(), R.raw.photo_sound);
                    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    player.start();
                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            player.reset();
                            player.release();
                        }
                    });
                    player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            player.start();
                            return false;
                        }
                    });
                    // After a photo the delayed VIDEO_STREAM_REFRESH comes after 3000 ms, against
                    // 1000 ms after a video.
                    mHandler.sendCamEvent(CamEvent.VIDEO_STREAM_REFRESH, null, 3000);
                }
                // In RECORD mode, isRecordVideo is the start or stop request, so it picks
                // RECORD_START or RECORD_STOP. A successful reply in CAPTURE_TIMELAPSE mode
                // reaches neither this branch nor the one above.
                if (getCameraMode() == CamMode.RECORD && response.isSuccess() && isPreviewVideo()) {
                    final MediaPlayer player = MediaPlayer.create(App.getApp().getApplicationContext(), R.raw.video_sound);
                    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    player.start();
                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            player.reset();
                            player.release();
                        }
                    });
                    player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            player.start();
                            return false;
                        }
                    });
                    if (isRecordVideo) {
                        mHandler.sendCamEvent(CamEvent.RECORD_START, null);
                    } else {
                        mHandler.sendCamEvent(CamEvent.RECORD_STOP, null);
                    }
                    mHandler.sendCamEvent(CamEvent.VIDEO_STREAM_REFRESH, null, 1000);
                }
                // A failed reply still reaches the listener above before SHUTTER_ACTION_ERROR is
                // sent.
                if (!response.isSuccess()) {
                    Console.log("shutter error");
                    sendCamEvent(CamEvent.SHUTTER_ACTION_ERROR);
                }
            }

            @Override
            public void onResponseError() {
                // On a failed request the listener gets its error call and SHUTTER_ACTION_ERROR
                // follows. In CAPTURE mode CAPTURE_STOP comes first, as on success.
                if (getCameraMode() == CamMode.CAPTURE) {
                    sendCamEvent(CamEvent.CAPTURE_STOP);
                }
                postResponseListener(null, null, listener);
                sendCamEvent(CamEvent.SHUTTER_ACTION_ERROR);

            }
        });
    }

    @Override
    public void refreshBatteryStatus() {
        mProtocol.sendCmd(Cmd.GET_BATTERY, new SJCamResponseListener<SJCamResponse>() {
            @Override
            public void onResponseSuccess(SJCamResponse response) {
                if (response.isSuccess()) {
                    syncCameraBatteryChange(SJCamTools.strToInt(response.getValue()));
                }
            }

            @Override
            public void onResponseError() {
            }
        });
    }

    /**
     * Runs on the protocol's executor and uses the sendCmd forms that return the response, so each
     * step finishes before the next begins. Both error paths and the success path post the
     * listener call to mHandler.
     */
    private void syncConnection(Context applicationContext, final OnConnectionCameraListener listener) {
        final LYCamResponse cmdVersion = mProtocol.sendCmd(Cmd.GET_VERSION);
        // A null response means no version was received. The error is posted and the connection
        // stops before any camera state changes.
        if (cmdVersion == null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onCannectionToCameraError();
                }
            });
            return;
        }
        final String[] serialNumber = cmdVersion.getStrings();
        String version = cmdVersion.getString();
        // "rtsp" is tested first, so a version string that contains both "rtsp" and "http" gives
        // type 1.
        if (version.toLowerCase().contains("rtsp")) {
            photoPreviewUrlType = 1;
        } else if (version.toLowerCase().contains("http")) {
            photoPreviewUrlType = 2;
        } else {
            photoPreviewUrlType = -1;
        }
        Log.d("123->  45645657756", "mode=" + version + "  photoPreviewUrlType=" + photoPreviewUrlType);
        CameraInfoModel cameraModel = new CameraInfoModel();
        cameraModel.setFirVersion(version);
        App.getApp().setFirmwareVersion(version);
        // Any non-empty serial array shows the fixed model name, and otherwise the version string
        // is used as the model.
        String cameraShowModel = serialNumber != null && serialNumber.length >= 1 ? "YKJCAM" : version;
        cameraModel.setCameraModel(cameraShowModel);
        // This puts the camera in RECORD mode, with the RTSP preview URL, before the state queries
        // below. No listener is given, so its outcome is not checked here.
        changeCameraMode(CamMode.RECORD, null);
        LYCamResponse getRecCardStatus = mProtocol.sendCmd(Cmd.Card_Status);
        if (getRecCardStatus != null) {
            int status = SJCamTools.strToInt(getRecCardStatus.getValue());
            // Only a status of 1 leads to the record time query. A time above 0 marks the camera
            // as recording, so 0 or an unparsable value marks it idle.
            if (status != 0) {
                if (status == 1) {
                    LYCamResponse getRecTime = mProtocol.sendCmd(Cmd.RECORD_TIME);
                    if (getRecTime != null) {
                        int time = SJCamTools.strToInt(getRecTime.getValue());
                        cameraModel.setRecordeTime(time);
                        syncRecordingStatus(time > 0);
                    }
                }
            }
        }
        LYCamResponse settings = mProtocol.sendCmd(Cmd.GET_ALLSETTING_VALUE);
        Map<String, String> newRawParams = null;

        if (settings != null) {
            // The map is keyed by command number as text. Key "3009" equals Cmd.GET_TV_MODE. Only
            // "1" selects PAL, so a missing key or any other value selects NTSC.
            newRawParams = parseParamsValue(settings.getData());
            if (newRawParams != null)
                cameraModel.setTvMode(TextUtils.equals(newRawParams.get("3009"), "1") ? CameraInfoModel.TV_MODE_PAL : CameraInfoModel.TV_MODE_NTSC);
        }

        List<SJCameraSettingItem> params = setCameraParams(applicationContext, cameraModel, new ResolutionInterceptor(cameraModel));
        // A null list is the only failure after the version check that aborts the connection. The
        // mode change above has already been sent by then.
        if (params == null) {
            Console.log("失败2");
            log(Log.INFO, "相机设置项参数解析失败：--->>>" + cameraModel.getCameraModel());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onCannectionToCameraError();
                }
            });
            return;
        }

        Log.d("123->", "params=" + params.toString());
        for (int index = 0; index < params.size(); index++) {
            Log.d("123->", "params " + index + "=" + params.get(index).toString());
        }
        // The "all" argument asks for every menu at once. The reply is parsed into option ids
        // keyed by command text, and a missing reply leaves the map null.
        LYCamResponse response = mProtocol.sendCmdWithStr(Cmd.GET_AllItemList, "all");
        Map<String, ArrayList> newParseParams = null;

        if (response != null) {
            Log.d("123->", "response =" + response.getData());
            newParseParams = parseMenuParamsList(response.getData());
        }

        LYCamResponse videoResolutionResponse = mProtocol.sendCmd(Cmd.GET_VIDEO_RESOLUTIONList);
        ArrayList movieSize = null;
        if (videoResolutionResponse != null) {
            Log.d("123->", "video response =" + videoResolutionResponse.getData());
            movieSize = parseMovieSizeParamsList(videoResolutionResponse.getData());
        }

        // Items without a command are skipped. The four listed commands keep their own options,
        // the video resolution item gets the parsed resolution list, and each other item gets the
        // ids under its command, or null when the menu reply was missing.
        for (int i = 0; i < params.size(); i++) {
            SJCameraSettingItem item = params.get(i);
            if (item.cmd == null)
                continue;
            if (!TextUtils.equals(item.cmd, String.valueOf(Cmd.SET_VIDEO_RESOLUTION))
                    && !TextUtils.equals(item.cmd, String.valueOf(Cmd.SET_WIFI_PASSWORD))
                    && !TextUtils.equals(item.cmd, String.valueOf(Cmd.FORMATSDCARD))
                    && !TextUtils.equals(item.cmd, String.valueOf(Cmd.RESET))) {
                item.setListValuecz(newParseParams != null ? newParseParams.get(item.cmd) : null);
                params.set(i, item);
            }
            if (TextUtils.equals(item.cmd, String.valueOf(Cmd.SET_VIDEO_RESOLUTION))) {
                item.setListVideoValuecz(movieSize);
                params.set(i, item);
            }
        }

        Iterator<SJCameraSettingItem> iterator = params.iterator();
        while (iterator.hasNext()) {
            SJCameraSettingItem data = iterator.next();
            // Items left without a list are dropped, except CATEGORY items, which stay
            // regardless.
            if (data.list == null && data.type != SJCameraSettingItem.Type.CATEGORY)
                iterator.remove();
        }

        // Stored settings are seeded only when the settings XML parsed. Otherwise the items keep
        // the defaults that setCameraParams gave them.
        if (newRawParams != null)
            syncSettingDefaultValue(newRawParams);

        // The clock and free space requests are sent without waiting for replies, and RECORD is
        // recorded locally to match the mode change sent earlier.
        syncCameraClock();
        getSDCardFreeSpace();
        syncCamMode(CamMode.RECORD);

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConnectionToCameraSuccess(cameraModel);
            }
        });
    }

    @Override
    public void changeResolution(int which, SJCamResponseListener<SJCamResponse> listener) {
        sendCamEvent(CamEvent.BUSY);
        sendCamEvent(CamEvent.PREVIEW_VIDEO_STOP);
        List<SJCameraSettingItem.Items> list = this.getResolution();
        if (list != null && which >= 0 && which < list.size()) {
            SJCameraSettingItem.Items item = list.get(which);
            setting(getCurrentResolution().cmd, item.command, listener);
        }
    }

    @Override
    public void changeCameraMode(final int mode, final SJCamResponseListener<SJCamResponse> listener) {
        if (mode != CamMode.PLAYBACK) {
            sendCamEvent(CamEvent.PREVIEW_VIDEO_STOP);
        }
        // The preview URL is switched before the command goes out, so a failed change still leaves
        // the URL of the requested mode.
        if (mode == CamMode.CAPTURE || mode == CamMode.CAPTURE_TIMELAPSE) {
            mPreVideoUrl = getPhotoPreviewUrl(photoPreviewUrlType);
        } else
            mPreVideoUrl = "rtsp://" + LYHOST + ":554/xxx.mp4";
        Log.d("45645657756", "mPreVideoUrl:  -----------------  " + mPreVideoUrl);
        mProtocol.sendCmdWithPar(Cmd.MODE_CHANGE, mode, new SJCamResponseListener<SJCamResponse>() {
            @Override
            public void onResponseSuccess(SJCamResponse response) {
                // A successful change to any mode but PLAYBACK never calls the listener and restarts
                // live view instead. PLAYBACK, or a failed reply, goes to the listener.
                if (response.isSuccess() && mode != CamMode.PLAYBACK) {
                    syncCamMode(mode);
                    startLiveVideoStream(true);
                    return;
                }
                postResponseListener(listener, response, null);
            }

            @Override
            public void onResponseError() {
                // A failed request stops preview once more for any mode but PLAYBACK before the
                // listener gets its error call.
                if (mode != CamMode.PLAYBACK) {
                    sendCamEvent(CamEvent.PREVIEW_VIDEO_STOP);
                }
                postResponseListener(null, null, listener);
            }
        });
    }


    @Override
    public void setting(String command, String value, final SJCamResponseListener<SJCamResponse> listener) {
        // command is the command number as text. The setting is stored under that same text key
        // when the camera accepts it.
        final int cmd = SJCamTools.strToInt(command);
        // value is sent as text. The stored setting changes only on a successful reply, but live
        // view is restarted after any reply. A failed request does neither.
        mProtocol.sendCmdWithPar(cmd, value, new SJCamResponseListener<SJCamResponse>() {
            @Override
            public void onResponseSuccess(SJCamResponse response) {
                if (response.isSuccess()) {
                    syncSettingDefaultValue(command, value);
                }
                postResponseListener(listener, response, null);
                startLiveVideoStream();
            }

            @Override
            public void onResponseError() {
                postResponseListener(null, null, listener);
            }
        });
    }

    /**
     * Always takes the full path that sets live view to 0 and then to 1.
     */
    private void startLiveVideoStream() {
        startLiveVideoStream(false);
    }

    private void startLiveVideoStream(boolean isChangeMode) {
        // On a mode change with video preview, LIVE_VIEW is not toggled and only the delayed
        // VIDEO_STREAM_REFRESH is scheduled. Otherwise live view is set to 0 and then to 1. It
        // follows 1000 ms after whichever step ends, so it is scheduled exactly once.
        if (isChangeMode && isPreviewVideo()) {
            mHandler.sendCamEvent(CamEvent.VIDEO_STREAM_REFRESH, null, 1000);
            return;
        }

        mProtocol.sendCmdWithPar(Cmd.LIVE_VIEW, 0, new SJCamResponseListener<SJCamResponse>() {
            @Override
            public void onResponseSuccess(SJCamResponse response) {
                // The command that sets live view to 1 is sent only from the success of the
                // command that sets it to 0, so the two are never sent at once.
                mProtocol.sendCmdWithPar(Cmd.LIVE_VIEW, 1, new SJCamResponseListener<SJCamResponse>() {
                    @Override
                    public void onResponseSuccess(SJCamResponse response) {
                        mHandler.sendCamEvent(CamEvent.VIDEO_STREAM_REFRESH, null, 1000);
                    }

                    @Override
                    public void onResponseError() {
                        mHandler.sendCamEvent(CamEvent.VIDEO_STREAM_REFRESH, null, 1000);
                    }
                });
            }

            @Override
            public void onResponseError() {
                mHandler.sendCamEvent(CamEvent.VIDEO_STREAM_REFRESH, null, 1000);
            }
        });
    }

    @Override
    public void syncCameraClock() {
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String date = sDateFormat.format(new Date());
        this.mProtocol.sendCmdWithStr(Cmd.SET_DATE, date, null);
        sDateFormat = new SimpleDateFormat("HH:mm:ss");
        String time = sDateFormat.format(new Date());
        this.mProtocol.sendCmdWithStr(Cmd.SET_TIME, time, null);
    }

    @Override
    public void reSetCamera(SJCamResponseListener listener) {
        this.mProtocol.sendCmdWithPar(Cmd.RESET, 1, listener);
    }

    @Override
    public void formatCameraSDCard(SJCamResponseListener listener) {
        this.mProtocol.sendCmdWithPar(Cmd.FORMATSDCARD, 1, listener);
    }

    @Override
    public void setCameraWifi(final String ssid, final String password, final SJCamResponseListener<SJCamResponse> listener) {
        this.mProtocol.execute(new Runnable() {
            @Override
            public void run() {
                LYCamResponse response = mProtocol.sendCmdWithStr(Cmd.SET_WIFI_SSID, ssid);
                if (response == null) {
                    postResponseListener(null, null, listener);
                    return;
                }
                response = mProtocol.sendCmdWithStr(Cmd.SET_WIFI_PASSWORD, password);
                if (response == null) {
                    postResponseListener(null, null, listener);
                    return;
                }
                response = mProtocol.sendCmd(Cmd.SAVE_SETTING);
                if (response == null) {
                    postResponseListener(null, null, listener);
                    return;
                }
                postResponseListener(listener, response, null);
            }
        });
    }

    @Override
    public void shutdown() {
        this.mProtocol.sendCmdWithPar(Cmd.SHUTDOWN, 4, null);
    }

    @Override
    public String getPreviewVideoUrl() {
        return mPreVideoUrl;
    }

    @Override
    public void release() {
        this.mProtocol.release();
        if (this.mSocketHelper != null) {
            this.mSocketHelper.release();
        }
        this.mHandler.release();
    }

    @Override
    public void onPause() {
        super.onPause();
        this.mHandler.stopRefreshBatteryStatus();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.mHandler.startRefreshBatteryStatus();
    }

    @Override
    public int getCameraChip() {
        return CamChip.LY;
    }

    @Override
    public Bundle getCameraExInfo() {
        return null;
    }

    @Override
    public void deleteMediaFile(String url, SJCamResponseListener<SJCamResponse> listener) {
        if (TextUtils.isEmpty(url)) {
            postResponseListener(null, null, listener);
            return;
        }
        String fPath = url.replace("http://" + LYHOST + "/", "A:\\").replace("/", "\\");
        this.mProtocol.sendCmdWithStr(Cmd.DELETE_FILE, fPath, listener);
    }

    @Override
    public boolean deleteMediaFile(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String fPath = url.replace("http://" + LYHOST + "/", "A:\\").replace("/", "\\");
        LYCamResponse response = this.mProtocol.sendCmdWithStr(Cmd.DELETE_FILE, fPath);
        if (response != null) {
            return response.isSuccess();
        }
        return false;
    }

    @Override
    public void onResponseCallback(LYCamResponse response) {
        if (!hasCameraListener()) {
            return;
        }
        int cmd = response.getCmd();
        switch (cmd) {
            case Cmd.GET_BATTERY: {
                syncCameraBatteryChange(SJCamTools.strToInt(response.getValue()));
                break;
            }
            case Cmd.RESET:
                if (response.isSuccess())
                    sendCamEvent(CamEvent.RESET_CAMERA);
                break;
            // A mode change can also change the resolution, so both are synced before IDLE.
            case Cmd.MODE_CHANGE:
                syncCameraModeChange();
                syncCameraResolutionChange();
                sendCamEvent(CamEvent.IDLE);
                break;
            // Photo and video resolution changes both resync the current resolution and then
            // return the UI to IDLE.
            case Cmd.SET_PHOTO_RESOLUTION:
            case Cmd.SET_VIDEO_RESOLUTION:
                syncCameraResolutionChange();
                sendCamEvent(CamEvent.IDLE);
                break;
        }
    }

    @Override
    public void onDisconnect() {
        System.out.println("======onDisconnect");
        this.mHandler.syncCameraLostConnection();
    }

    @Override
    public void onConnected() {
        System.out.println("======onConnected");
    }

    @Override
    public void onConnectFail() {
        System.out.println("======onConnectFail");
        this.mHandler.syncCameraLostConnection();
    }

    @Override
    public void onReadData(String data) {
        if (TextUtils.isEmpty(data)) {
            return;
        }
        final LYCamResponse response = new LYCamResponse(data);
        if (!hasCameraListener()) {
            return;
        }
        int status = response.getStatus();
        if (response.getCmd() == Cmd.CAMERA_ACTION_NOTIFICATION) {
            // A status not listed below leaves event at -1, which is still sent, followed by the
            // delayed VIDEO_STREAM_REFRESH.
            int event = -1;
            switch (status) {
                case Cmd.NOTIFICATION_RECORD_TIMELAPSE_START:
                    event = CamEvent.RECORD_TIMELAPSE_START;
                    syncRecordingStatus(true);
                    break;
                case Cmd.NOTIFICATION_RECORD_RECORD_TIMELAPSE_STOP:
                    event = CamEvent.RECORD_TIMELAPSE_STOP;
                    syncRecordingStatus(false);
                    break;
                case Cmd.NOTIFICATION_RECORD_START:
                    syncRecordingStatus(true);
                    event = CamEvent.RECORD_START;
                    break;
                case Cmd.NOTIFICATION_RECORD_STOP:
                    syncRecordingStatus(false);
                    event = CamEvent.RECORD_STOP;
                    break;
                case Cmd.NOTIFICATION_RECORD_CAPTURE_TIMELAPSE_START:
                    event = CamEvent.CAPTURE_TIMELAPSE_START;
                    syncRecordingStatus(true);

                    break;
                case Cmd.NOTIFICATION_RECORD_CAPTURE_TIMELAPSE_STOP:
                    event = CamEvent.CAPTURE_TIMELAPSE_STOP;
                    syncRecordingStatus(false);

                    break;
            }
            mHandler.sendCamEvent(event, null);
            // The stream is refreshed 1000 ms after every action notification, including ones with
            // an unknown code.
            mHandler.sendCamEvent(CamEvent.VIDEO_STREAM_REFRESH, null, 1000);
        } else if (response.getCmd() == Cmd.RECORD_TIME_NOTIFICATION) {
            // The raw status is formatted by formatTime before it is passed on.
            mHandler.syncCameraRecordTime(SJCamTools.formatTime(status));
        }
    }

    @Override
    public void getMediaList(final MediaType type, @NonNull final SJCamResponseListener<List<MediaModel>> listener) {
        mProtocol.sendCmd(Cmd.GET_CAMERA_MEDIA_FILES, new SJCamResponseListener<SJCamResponse>() {
            @Override
            public void onResponseSuccess(SJCamResponse response) {
                List<MediaModel> datas = parseMediaList(response.getSource(), type);
                if (datas != null)
                    Collections.sort(datas);
                postResponseListener(listener, datas, null);
            }

            @Override
            public void onResponseError() {
                postResponseListener(null, null, listener);
            }
        });
    }

    /**
     * Reads File elements with NAME, FPATH, SIZE and TIME children. Every ".mp4" name goes to the
     * video list and every other name to the other list, and only the list for mediaType is
     * returned. Any exception ends parsing, and the files finished so far are returned.
     */
    private List<MediaModel> parseMediaList(String value, MediaType mediaType) {
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        XmlPullParser pullParser = Xml.newPullParser();
        List<MediaModel> videoList = new ArrayList<>();
        List<MediaModel> otherList = new ArrayList<>();
        try {
            pullParser.setInput(new ByteArrayInputStream(value.getBytes()), "utf-8");
            int event = pullParser.getEventType();
            MediaModel mediaModel = null;
            while (event != XmlPullParser.END_DOCUMENT) {
                String name = pullParser.getName();
                switch (event) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        if (name.equals("File")) {
                            mediaModel = new MediaModel();
                            mediaModel.setModel(LYCamera.class.getSimpleName());
                        } else if (name.equals("NAME")) {
                            mediaModel.setName(pullParser.nextText());
                        } else if (name.equals("FPATH")) {
                            mediaModel.setPath("http://" + LYHOST + pullParser.nextText().replace("A:", "").replace("\\", "/"));
                        } else if (name.equals("SIZE")) {
                            // The size is shown in MB with one decimal: 1572864 gives 1.5 and "1.5
                            // MB", and 5242880 gives "5.0 MB".
                            long size = Long.parseLong(pullParser.nextText());
                            float result = (float) (size / 1024.0 / 1024.0);
                            DecimalFormat format = new DecimalFormat("##0.0");
                            mediaModel.setSize(format.format(result) + " MB");
                        } else if (name.equals("TIME")) {
                            mediaModel.setTime(pullParser.nextText());
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (name.equals("File")) {
                            // The extension runs from the last dot and is compared in lower case,
                            // so "A.MP4" goes to the video list.
                            String extension = mediaModel.getName().toLowerCase().substring(mediaModel.getName().lastIndexOf("."));
                            if (extension.equals(".mp4")) {
                                videoList.add(mediaModel);
                            } else {
                                otherList.add(mediaModel);
                            }
                            mediaModel = null;
                        }
                        break;
                    default:
                }
                event = pullParser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mediaType == MediaType.VIDEO) {
            return videoList;
        } else {
            return otherList;
        }
    }

    private List<MediaModel> parseHtmlMediaList(String value) {
        // Each regex match becomes one model with its path prefixed by the camera host. Size and
        // time stay as the matched text. An exception returns the matches gathered so far.
        List<MediaModel> dataList = new ArrayList<MediaModel>();
        try {
            // Rows break across lines in the HTML, and the pattern has no DOTALL flag, so newlines
            // are removed first.
            String html = value.replaceAll("\n", "");
            Pattern pattern = Pattern.compile(LY_MEDIA_PARSER);
            Matcher matcher = pattern.matcher(html);
            while (matcher.find()) {
                MatchResult result = matcher.toMatchResult();
                MediaModel model = new MediaModel();
                model.setModel(LYCamera.class.getSimpleName());
                model.setPath("http://" + LYHOST + result.group(1));
                model.setName(result.group(2));
                model.setSize(result.group(3));
                model.setTime(result.group(4));
                Console.log("adasdasdasd|| " + result.group(2) + "|" + result.group(3) + "|" + result.group(4));
                dataList.add(model);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dataList;
    }

    private Map<String, String> parseParamsValue(String value) {
        // Builds a map from each Cmd text to the Status that follows it. An empty Status is stored
        // as "0", and a repeated Cmd is overwritten by its later Status. For example,
        // "<Cmd>3009</Cmd><Status>1</Status>" maps "3009" to "1". Empty input gives null, and so
        // does any parse exception.
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        XmlPullParser pullParser = Xml.newPullParser();
        Map<String, String> dataList = null;
        try {
            pullParser.setInput(new ByteArrayInputStream(value.getBytes()), "utf-8");
            int event = pullParser.getEventType();
            String key = "";
            while (event != XmlPullParser.END_DOCUMENT) {
                String name = pullParser.getName();
                switch (event) {
                    case XmlPullParser.START_DOCUMENT:
                        // The map exists only after START_DOCUMENT, so entries are stored only
                        // after that event.
                        dataList = new HashMap<String, String>();
                        break;
                    case XmlPullParser.START_TAG:
                        if (name.equals("Cmd")) {
                            key = pullParser.nextText();
                        } else if (name.equals("Status")) {
                            String val = pullParser.nextText();
                            if (TextUtils.isEmpty(val)) {
                                val = "0";
                            }
                            dataList.put(key, val);
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                }
                event = pullParser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
            dataList = null;
        }
        return dataList;
    }

    private Map<String, ArrayList> parseMenuParamsList(String value) {
        // A Cmd element starts a new list, each Id after it is added to that list, and the list is
        // stored under that Cmd when Item closes. For example,
        // "<Item><Cmd>7</Cmd><Id>0</Id><Id>1</Id></Item>" maps "7" to ["0", "1"]. Any parse
        // exception makes the whole result null.
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        XmlPullParser pullParser = Xml.newPullParser();
        Map<String, ArrayList> dataList = null;
        try {
            pullParser.setInput(new ByteArrayInputStream(value.getBytes()), "utf-8");
            int event = pullParser.getEventType();
            String key = "";
            ArrayList list = null;
            while (event != XmlPullParser.END_DOCUMENT) {
                String name = pullParser.getName();
                switch (event) {
                    case XmlPullParser.START_DOCUMENT:
                        dataList = new HashMap<String, ArrayList>();
                        break;

                    case XmlPullParser.START_TAG:
                        if (name.equals("Cmd")) {
                            key = pullParser.nextText();
                            list = new ArrayList();
                        } else if (name.equals("Id")) {
                            String val = pullParser.nextText();
                            if (val != null)
                                list.add(val);
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        if (name.equals("Item")) {
                            dataList.put(key, list);
                        }
                        break;
                }
                event = pullParser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
            dataList = null;
        }
        return dataList;
    }

    private ArrayList parseMovieSizeParamsList(String value) {
        // Builds one text entry per Item from its Name, Size and optional Index. Name "N" with
        // Size "30" gives "N 30", and adding Index "2" gives "N 30-2". The three fields are not
        // cleared between items, so an Item without its own Index reuses the previous one. Any
        // exception returns null.
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        XmlPullParser pullParser = Xml.newPullParser();
        ArrayList dataList = null;
        try {
            pullParser.setInput(new ByteArrayInputStream(value.getBytes()), "utf-8");
            int event = pullParser.getEventType();
            String key = "";
            String frame = "";
            String index = "";
            while (event != XmlPullParser.END_DOCUMENT) {
                String name = pullParser.getName();
                switch (event) {
                    case XmlPullParser.START_DOCUMENT:
                        dataList = new ArrayList();
                        break;

                    case XmlPullParser.START_TAG:
                        if (name.equals("Name")) {
                            key = pullParser.nextText();
                        } else if (name.equals("Size")) {
                            frame = pullParser.nextText();
                        } else if (name.equals("Index")) {
                            index = pullParser.nextText();
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        if (name.equals("Item")) {
                            if (index.isEmpty()) {
                                dataList.add(key + " " + frame);
                            } else {
                                dataList.add(key + " " + frame + "-" + index);
                            }
                        }
                        break;
                }
                event = pullParser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
            dataList = null;
        }
        return dataList;
    }


    private String getPhotoPreviewUrl(int phototype) {
        // Type 1 reuses the RTSP video stream, and every other value, -1 included, gives HTTP on
        // port 8192.
        if (phototype == 1) {
            return "rtsp://" + LYHOST + ":554/xxx.mp4";
        }
        return "http://" + LYHOST + ":8192";
    }

    /**
     * Holds the command numbers sent to the camera and the codes read from socket messages. The
     * NOTIFICATION_ values 1, 2, 8, 9, 10 and 11 are status codes of CAMERA_ACTION_NOTIFICATION
     * messages and are never sent. SET_DATA has the same value as SET_DATE.
     */
    public interface Cmd {
        int SET_DATE = 3005; // 设置设备Date
        int SET_TIME = 3006; // 设置设备Time
        int GET_DEVICEID = 3027;
        int SET_WIFI_PASSWORD = 3004;
        int SAVE_SETTING = 3021;
        int FORMATSDCARD = 3010;
        int RESET = 3011;
        int SET_WIFI_SSID = 3003;
        int GET_DISK_SPACE = 3017;
        int GET_WIFI_INFO = 3029;
        int SET_PHOTO_RESOLUTION = 1002;
        int SET_VIDEO_RESOLUTION = 2002;
        int GET_VIDEO_RESOLUTIONList = 3030;
        int GET_AllItemList = 3031;
        int SHUTDOWN = 8006;
        /**
         * The status of this message carries the current record time, which is passed to
         * formatTime.
         */
        int RECORD_TIME_NOTIFICATION = 8008;
        int NOTIFICATION_RECORD_STOP = 9;

        int CAPTURE = 1001;//拍照
        int NOTIFICATION_RECORD_TIMELAPSE_START = 1;

        int NOTIFICATION_RECORD_RECORD_TIMELAPSE_STOP = 2;

        int NOTIFICATION_RECORD_START = 8;
        int NOTIFICATION_RECORD_CAPTURE_TIMELAPSE_START = 10;

        int NOTIFICATION_RECORD_CAPTURE_TIMELAPSE_STOP = 11;
        int RECORD_TIME = 2016;

        int Card_Status = 3024;
        /**
         * Its number, as text, is the key that syncConnection reads from the settings map to
         * choose PAL or NTSC.
         */
        int GET_TV_MODE = 3009;//获取制式
        int GET_MODEL = 3037;

        int SET_DATA = 3005;
        int GET_BATTERY = 3019;//电池电量
        int GET_VERSION = 3012;
        int GET_CAMERA_MEDIA_FILES = 3015;
        /**
         * Socket message whose status is one of the NOTIFICATION_ codes handled in onReadData.
         */
        int CAMERA_ACTION_NOTIFICATION = 3020;
        int GET_ALLSETTING_VALUE = 3014;

        int RECORD = 2001;//录像
        int LIVE_VIEW = 2015;//实时预览
        int DELETE_FILE = 4003;
        int MODE_CHANGE = 3001;
    }
}

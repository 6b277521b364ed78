/*
 * Implements SJCamera for one camera over a single TCP command socket. Every command goes through
 * the one-thread executor: request writes a JSON object with msg_id and the session token, then
 * waits up to TIMEOUT ms on mReplies for a message with the same msg_id. A reader thread per
 * socket splits the incoming text into JSON objects, queues replies and posts notifications to the
 * main thread through mHandler. send and deliver bring replies back to callers on the main thread.
 * syncConnection must run first, as it opens the socket, starts the session that sets mToken and
 * loads the settings; release shuts the executor and closes the socket, after which execute drops
 * new work.
 */
package com.melvevex.camera.amba;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.melvevex.camera.App;
import com.melvevex.camera.R;
import com.melvevex.camera.core.CameraHandler;
import com.melvevex.camera.core.CameraInfoModel;
import com.melvevex.camera.core.SJCamResponse;
import com.melvevex.camera.core.SJCamera;
import com.melvevex.camera.core.SJCameraSettingItem;
import com.melvevex.camera.core.callback.OnConnectionCameraListener;
import com.melvevex.camera.core.callback.SJCamResponseListener;
import com.melvevex.camera.model.MediaModel;
import com.melvevex.camera.utils.SJCamTools;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * An Amba camera: JSON commands over TCP to AMBAHOST:7878 in one session (token), answered one at a
 * time on the same socket, which also carries the camera's notifications (msg_id 7). Thumbnail and
 * file data come over port 8787 (ThumbnailsReceive); media are served at http://AMBAHOST/SD/DCIM/...
 */
public class AmbaCamera extends SJCamera {
    private static final int PORT = 7878;
    /**
     * Milliseconds request waits for the matching reply before returning null.
     */
    private static final int TIMEOUT = 5000;
    /**
     * The camera-side folder for the media the HTTP side serves under /SD/DCIM; listMedia changes
     * into it.
     */
    private static final String DCIM = "/tmp/SD0/DCIM";
    private final CameraHandler mHandler;
    /**
     * One thread runs all commands, so only one request waits on mReplies at a time; request and
     * call rely on this.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    /**
     * Filled by the reader thread with every message that is not a notification, and drained by
     * request.
     */
    private final BlockingQueue<AmbaCamResponse> mReplies = new LinkedBlockingQueue<>();
    /**
     * Volatile because the reader thread compares it with its own socket while closeSocket clears
     * it from another thread.
     */
    private volatile Socket mSocket;
    private volatile boolean mReleased;
    /**
     * True only after syncConnection has completed every step; read reports a lost connection only
     * while it is set.
     */
    private boolean mConnected;
    /**
     * 0 for the START_SESSION command itself, then the value the camera returned for it.
     */
    private int mToken;
    private String mModel = "";
    private String mChip = "";
    /**
     * Read and cleared on the main thread by onNotification and by transfer's reply.
     */
    private DownBitmapEvent mDownBitmapEvent;

    /**
     * Values of msg_id; a reply carries its command's msg_id, which request uses to match it.
     */
    public interface Cmd {
        int SET_SETTING = 2;
        int GET_ALL_SETTINGS = 3;
        int FORMAT = 4;
        int GET_SPACE = 5;
        int NOTIFICATION = 7;
        int GET_OPTIONS = 9;
        int DEVICE_INFO = 11;
        int POWER_OFF = 12;
        int BATTERY = 13;
        int START_SESSION = 257;
        int RESET_VF = 259;
        int SET_CLIENT_INFO = 261;
        int RECORD_START = 513;
        int RECORD_STOP = 514;
        int TAKE_PHOTO = 769;
        int GET_THUMB = 1025;
        int DELETE_FILE = 1281;
        int LS = 1282;
        int CD = 1283;
        int GET_FILE = 1285;
    }

    /** Answer to one command; null when the camera did not answer. Runs on the main thread. */
    private interface Reply {
        void on(AmbaCamResponse response);
    }

    public AmbaCamera() {
        mHandler = new CameraHandler(this);
    }

    // ---- transport ----

    private void execute(Runnable runnable) {
        // After release, new work is dropped, so its Reply or listener is never called.
        if (!mReleased) mExecutor.execute(runnable);
    }

    private void send(final int msgId, final String type, final String param, final Reply reply) {
        execute(() -> {
            // The blocking request runs on the command thread; only the reply is posted to the
            // main thread, and a timeout or socket error reaches reply.on as null.
            final AmbaCamResponse response = request(msgId, type, param);
            if (reply != null) mHandler.post(() -> reply.on(response));
        });
    }

    private Reply deliver(final SJCamResponseListener<SJCamResponse> listener) {
        return response -> {
            // A null response passes the listener in the last position; any answer, a refusal
            // included, goes in the first position with the response, so callers check isSuccess
            // themselves.
            if (response == null) postResponseListener(null, null, listener);
            else postResponseListener(listener, response, null);
        };
    }

    /** Blocking, on the command thread only: writes the command and waits for its reply. */
    private AmbaCamResponse request(int msgId, String type, String param) {
        Socket socket = mSocket;
        // No socket, before connecting or after closeSocket, means no answer.
        if (socket == null) return null;
        try {
            // Every command carries the current token; 0 is sent until START_SESSION has answered.
            JSONObject json = new JSONObject().put("msg_id", msgId).put("token", mToken);
            if (type != null) json.put("type", type);
            if (param != null) json.put("param", param);
            // Replies left from an earlier command that timed out are dropped before writing, so
            // they cannot be taken as this command's answer.
            mReplies.clear();
            socket.getOutputStream().write(json.toString().getBytes(StandardCharsets.UTF_8));
            socket.getOutputStream().flush();
            // One deadline bounds the whole wait: messages with another msg_id are skipped and the
            // time left shrinks; with TIMEOUT 5000, an unrelated reply at 1200 ms leaves about
            // 3800 ms for the right one.
            long end = System.currentTimeMillis() + TIMEOUT;
            while (true) {
                AmbaCamResponse response = mReplies.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
                // A null from poll means the deadline passed.
                if (response == null || response.getMsgId() == msgId) return response;
            }
        } catch (Exception e) {
            // JSON, write and interrupt failures are reported as no answer, like a timeout.
            return null;
        }
    }

    /** Blocking, from any thread but the command thread. */
    private <T> T call(Callable<T> callable) {
        try {
            // The callable runs behind any commands already queued; calling this from the command
            // thread itself would wait for that same thread and never return.
            return mReleased ? null : mExecutor.submit(callable).get();
        } catch (Exception e) {
            // Rejection after release, interruption and a failure inside the callable all come
            // back as null.
            return null;
        }
    }

    /**
     * Runs on its own thread for one socket until the stream ends or reading fails.
     */
    private void read(Socket socket) {
        StringBuilder buffer = new StringBuilder();
        try {
            Reader in = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8);
            char[] chars = new char[4096];
            int n;
            while ((n = in.read(chars)) > 0) {
                buffer.append(chars, 0, n);
                // One read may hold several messages or part of one; nextMessage is called until
                // no whole object is left, and the rest stays in buffer for the next read.
                String message;
                while ((message = nextMessage(buffer)) != null) onMessage(new AmbaCamResponse(message));
            }
        } catch (IOException ignored) {
        }
        // Only an unexpected loss is reported: not after release, not before the connection
        // completed, and not for a socket that syncConnection or closeSocket has already replaced.
        if (!mReleased && mConnected && socket == mSocket) mHandler.syncCameraLostConnection();
    }

    /** Cuts the first whole JSON object off the buffer, or returns null while it is incomplete. */
    static String nextMessage(StringBuilder buffer) {
        // Text before the first brace is dropped; with no brace at all the whole buffer is
        // discarded.
        int start = buffer.indexOf("{");
        if (start < 0) {
            buffer.setLength(0);
            return null;
        }
        int depth = 0;
        // Braces inside JSON strings are not counted: a quote toggles inString and a backslash
        // skips the next character, so {"a":"}"} ends at its last brace, not at the one in the
        // string.
        boolean inString = false, escape = false;
        for (int i = start; i < buffer.length(); i++) {
            char c = buffer.charAt(i);
            if (escape) escape = false;
            else if (inString) {
                if (c == '\\') escape = true;
                else if (c == '"') inString = false;
            } else if (c == '"') inString = true;
            else if (c == '{') depth++;
            else if (c == '}' && --depth == 0) {
                // The message and everything before it are removed, so the buffer then starts
                // right after it.
                String message = buffer.substring(start, i + 1);
                buffer.delete(0, i + 1);
                return message;
            }
        }
        // An object still open at the end of the buffer waits for more data.
        return null;
    }

    private void onMessage(final AmbaCamResponse message) {
        // Every message other than a notification is taken as a reply and queued for request.
        if (message.getMsgId() != Cmd.NOTIFICATION) {
            mReplies.offer(message);
            return;
        }
        // Notifications are handled on the main thread, where mDownBitmapEvent and listener calls
        // are made.
        mHandler.post(() -> onNotification(message));
    }

    /** On the main thread. A transfer's end goes to the DownBitmapEvent; the rest to the camera listener. */
    void onNotification(AmbaCamResponse message) {
        String type = message.getString("type");
        if (TextUtils.equals(type, MediaModel.FINISH)) {
            // The field is cleared before the event is called, so it fires once and a listener set
            // from inside it is kept.
            DownBitmapEvent event = mDownBitmapEvent;
            mDownBitmapEvent = null;
            if (event != null) event.onSCEvent(message.getString("md5sum"), SJCamTools.strToInt(message.getString("size")));
            return;
        }
        // Without a camera listener every other notification is dropped.
        if (!hasCameraListener()) return;
        switch (type) {
            case "start_video_record":
                syncRecordingStatus(true);
                sendCamEvent(CamEvent.RECORD_START);
                break;
            case "video_record_complete":
                syncRecordingStatus(false);
                sendCamEvent(CamEvent.RECORD_STOP);
                break;
            case "photo_taken":
                sendCamEvent(CamEvent.CAPTURE_STOP);
                break;
            case "record_time":
                syncCameraRecordTime(SJCamTools.formatTime(SJCamTools.strToInt(message.getValue())));
                break;
            case "storage_runout":
                // Storage running out is handled as the end of recording: state off, then
                // STORAGE_RUNOUT.
                syncRecordingStatus(false);
                sendCamEvent(CamEvent.STORAGE_RUNOUT);
                break;
        }
    }

    /** Levels 0-4 of the battery icon from the percentage; on the charger, 5 (the charging icon). */
    static int batteryLevel(AmbaCamResponse response) {
        if (TextUtils.equals(response.getString("type"), "adapter")) return 5;
        // For example 57 percent gives 57 / 20 = 2, and 100 gives 5, capped to 4; a type of
        // adapter gives 5 whatever the value.
        return Math.min(4, SJCamTools.strToInt(response.getValue()) / 20);
    }

    // ---- connection ----

    @Override
    public void connection(Context context, final OnConnectionCameraListener listener) {
        // Without a listener nothing is done, not even the connection attempt.
        if (listener == null) return;
        // The application context is kept rather than the caller's, as it is used later on the
        // command thread.
        final Context applicationContext = context.getApplicationContext();
        execute(() -> {
            // The whole handshake runs on the command thread, ahead of any command queued after
            // it.
            final CameraInfoModel info = syncConnection(applicationContext);
            mHandler.post(() -> {
                if (info != null) listener.onConnectionToCameraSuccess(info);
                else listener.onCannectionToCameraError();
            });
        });
    }

    /** Session, device info, all setting values and each item's options, then clock and free space. */
    private CameraInfoModel syncConnection(Context context) {
        // mConnected is cleared before the old socket is closed, so that socket's reader does not
        // report a lost connection.
        mConnected = false;
        closeSocket();
        try {
            final Socket socket = new Socket();
            // 3000 ms is the connect timeout only; replies use TIMEOUT.
            socket.connect(new InetSocketAddress(AMBAHOST, PORT), 3000);
            // mSocket is set before the reader starts, so the reader's socket == mSocket check
            // holds for this socket.
            mSocket = socket;
            new Thread(() -> read(socket), "AmbaCamera").start();
        } catch (IOException e) {
            return null;
        }
        // Token 0 for the session request; the camera's answer becomes the token for every later
        // command.
        mToken = 0;
        AmbaCamResponse session = request(Cmd.START_SESSION, null, null);
        if (session == null || !session.isSuccess()) return null;
        mToken = SJCamTools.strToInt(session.getValue());
        AmbaCamResponse device = request(Cmd.DEVICE_INFO, null, null);
        if (device == null || !device.isSuccess()) return null;
        mModel = device.getString("model");
        mChip = device.getString("chip");
        CameraInfoModel info = new CameraInfoModel();
        info.setCameraModel(mModel);
        info.setFirVersion(device.getString("fw_ver"));
        // The firmware version is also stored app-wide.
        App.getApp().setFirmwareVersion(info.getFirVersion());

        Map<String, String> values = new HashMap<>();
        AmbaCamResponse all = request(Cmd.GET_ALL_SETTINGS, null, null);
        // All settings come as one-key objects in param; a missing list leaves values empty, and
        // every lookup below then gives null.
        if (all == null) return null;
        for (String[] pair : all.getPairs("param")) values.put(pair[0], pair[1]);
        // Any value other than PAL, a missing one included, means NTSC.
        info.setTvMode("PAL".equalsIgnoreCase(values.get("video_standard")) ? CameraInfoModel.TV_MODE_PAL : CameraInfoModel.TV_MODE_NTSC);
        syncRecordingStatus("record".equals(values.get("app_status")));

        List<SJCameraSettingItem> params = setCameraParams(context, info, null);
        // A null result from setCameraParams fails the connection.
        if (params == null) return null;
        // A list or toggle item takes the camera's option strings as its commands, by position;
        // one the camera does not have is dropped.
        Map<String, List<String>> options = new HashMap<>();
        for (Iterator<SJCameraSettingItem> it = params.iterator(); it.hasNext(); ) {
            SJCameraSettingItem item = it.next();
            if (item.type != SJCameraSettingItem.Type.LIST && item.type != SJCameraSettingItem.Type.TOGGLE) continue;
            // Options are asked for only for keys the camera listed in GET_ALL_SETTINGS; other
            // items send no request and are removed below.
            AmbaCamResponse reply = values.containsKey(item.cmd) ? request(Cmd.GET_OPTIONS, null, item.cmd) : null;
            List<String> list = reply == null ? null : reply.getList("options");
            // Removing through the iterator keeps the loop valid while items are dropped.
            if (list == null || list.isEmpty()) it.remove();
            else options.put(item.cmd, list);
        }
        syncSettingCmd(options);
        syncSettingDefaultValue(values);
        // Any system_mode other than capture, a missing one included, is taken as record mode.
        syncCamMode("capture".equals(values.get("system_mode")) ? CamMode.CAPTURE : CamMode.RECORD);
        // These only queue commands behind this task, so their replies arrive after the connection
        // has returned.
        syncCameraClock();
        getSDCardFreeSpace();
        // Set last, so a failure at any step above leaves it false and read reports no lost
        // connection.
        mConnected = true;
        return info;
    }

    private void closeSocket() {
        Socket socket = mSocket;
        // mSocket is cleared before close, so the closed socket's reader sees socket != mSocket
        // and reports nothing.
        mSocket = null;
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
        }
    }

    /** What the camera reported: its model. */
    public boolean isSJ8Pro() {
        // mModel is empty until DEVICE_INFO answers, and optString gives empty for a missing
        // field, so this is false before connecting.
        return "SJ8PRO".equalsIgnoreCase(mModel);
    }

    /** What the camera reported: its chip. */
    public boolean isAmba12() {
        // mChip is empty until DEVICE_INFO answers, so this is false before connecting.
        return mChip.toUpperCase(Locale.US).startsWith("A12");
    }

    /** The notifications arrive on the command socket; this starts the camera's stream (view finder). */
    @Override
    public void startCameraEventlistener() {
        if (!isConnection()) return;
        startPreview();
    }

    private void startPreview() {
        // The refresh event is scheduled 1000 ms after any reply, a null one included.
        send(Cmd.RESET_VF, null, "none_force", response -> mHandler.sendCamEvent(CamEvent.VIDEO_STREAM_REFRESH, null, 1000));
    }

    @Override
    public String getPreviewVideoUrl() {
        return "rtsp://" + AMBAHOST + "/live";
    }

    // ---- control ----

    @Override
    public void shutter(boolean isRecordVideo, final SJCamResponseListener<SJCamResponse> listener) {
        int mode = getCameraMode();
        // Time-lapse capture counts as photo mode too.
        final boolean capture = mode == CamMode.CAPTURE || mode == CamMode.CAPTURE_TIMELAPSE;
        // In record mode isRecordVideo picks start (true) or stop (false); in the capture modes it
        // is ignored.
        int cmd = capture ? Cmd.TAKE_PHOTO : isRecordVideo ? Cmd.RECORD_START : Cmd.RECORD_STOP;
        // The camera's notifications then report the photo or the recording's start and stop.
        send(cmd, null, null, response -> {
            // The caller's listener is answered first, before the sound or any event.
            deliver(listener).on(response);
            if (response != null && response.isSuccess()) {
                // The shutter sound plays only while the preview is shown.
                if (isPreviewVideo()) playSound(capture ? R.raw.photo_sound : R.raw.video_sound);
                return;
            }
            // On a refusal or no answer, capture mode also gets CAPTURE_STOP, which photo_taken
            // would otherwise bring, and every mode then gets SHUTTER_ACTION_ERROR.
            if (capture) sendCamEvent(CamEvent.CAPTURE_STOP);
            sendCamEvent(CamEvent.SHUTTER_ACTION_ERROR);
        });
    }

    private static void playSound(int resId) {
        // A new player for each sound, released by its own completion listener, so no reference is
        // kept; a null from create skips the sound.
        final MediaPlayer player = MediaPlayer.create(App.getApp(), resId);
        if (player == null) return;
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnCompletionListener(MediaPlayer::release);
        player.start();
    }

    @Override
    public void changeCameraMode(final int mode, final SJCamResponseListener<SJCamResponse> listener) {
        // The stream stops before the mode command and is restarted in the reply, whatever the
        // outcome.
        sendCamEvent(CamEvent.PREVIEW_VIDEO_STOP);
        String value = mode == CamMode.CAPTURE || mode == CamMode.CAPTURE_TIMELAPSE ? "capture" : "record";
        send(Cmd.SET_SETTING, "system_mode", value, response -> {
            if (response != null && response.isSuccess()) {
                // The local mode and the state that depends on it change only after the camera
                // accepts.
                syncCamMode(mode);
                syncCameraModeChange();
                syncCameraResolutionChange();
            }
            sendCamEvent(CamEvent.IDLE);
            startPreview();
            // The listener comes last, after the preview restart has been queued.
            deliver(listener).on(response);
        });
    }

    @Override
    public void changeResolution(int which, SJCamResponseListener<SJCamResponse> listener) {
        sendCamEvent(CamEvent.BUSY);
        sendCamEvent(CamEvent.PREVIEW_VIDEO_STOP);
        List<SJCameraSettingItem.Items> list = getResolution();
        // With which out of range no command is sent, so neither the preview restart in setting
        // nor the listener follows the events above.
        if (list != null && which >= 0 && which < list.size()) {
            // The chosen entry's command is sent under the key of the current resolution item.
            setting(getCurrentResolution().cmd, list.get(which).command, listener);
        }
    }

    /** A resolution item's reply, accepted or not, refreshes the label, the controls and the stream. */
    @Override
    public void setting(final String command, final String paramValue, final SJCamResponseListener<SJCamResponse> listener) {
        send(Cmd.SET_SETTING, command, paramValue, response -> {
            // The local value changes only on acceptance.
            if (response != null && response.isSuccess()) syncSettingDefaultValue(command, paramValue);
            SJCameraSettingItem item = getSettingItem(command);
            // Items with isQuickSettings above 0 restart the stream even on a refusal or no
            // answer, as changeResolution stopped it beforehand.
            if (item != null && item.isQuickSettings > 0) {
                syncCameraResolutionChange();
                sendCamEvent(CamEvent.IDLE);
                startPreview();
            }
            deliver(listener).on(response);
        });
    }

    @Override
    public void getSDCardFreeSpace() {
        send(Cmd.GET_SPACE, "free", null, response -> {
            // No answer sends SDCard_FreeSpace with null and a refusal changes nothing; an
            // accepted 2097152 KB is stored as 2097152 / 1024 = 2048 MB.
            if (response == null) {
                mHandler.sendCamEvent(CamEvent.SDCard_FreeSpace, null);
            } else if (response.isSuccess()) {
                // The camera reports kilobytes; the app keeps megabytes.
                App.getApp().setSDCardFreeSpaceNum(SJCamTools.strToInt(response.getValue()) / 1024f);
            }
        });
    }

    @Override
    public void refreshBatteryStatus() {
        send(Cmd.BATTERY, null, null, response -> {
            // Only an accepted reply changes the level; a failure keeps the last one.
            if (response != null && response.isSuccess()) syncCameraBatteryChange(batteryLevel(response));
        });
    }

    @Override
    public void syncCameraClock() {
        // The phone's local time in this pattern; sent without a reply handler, so its outcome is
        // not seen.
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        send(Cmd.SET_SETTING, "camera_clock", now, null);
    }

    @Override
    public void reSetCamera(final SJCamResponseListener<SJCamResponse> listener) {
        send(Cmd.SET_SETTING, "restore_factory_settings", "on", response -> {
            deliver(listener).on(response);
            // RESET_CAMERA goes out after the listener, and only on acceptance.
            if (response != null && response.isSuccess()) sendCamEvent(CamEvent.RESET_CAMERA);
        });
    }

    @Override
    public void formatCameraSDCard(SJCamResponseListener<SJCamResponse> listener) {
        send(Cmd.FORMAT, null, "D:", deliver(listener));
    }

    @Override
    public void setCameraWifi(final String ssid, final String password, final SJCamResponseListener<SJCamResponse> listener) {
        // Both commands run in one task, so nothing is sent between them; the password goes only
        // if the name was accepted, and the listener gets the last answer.
        execute(() -> {
            AmbaCamResponse response = request(Cmd.SET_SETTING, "wifi_ssid", ssid);
            if (response != null && response.isSuccess()) response = request(Cmd.SET_SETTING, "wifi_password", password);
            final AmbaCamResponse last = response;
            mHandler.post(() -> deliver(listener).on(last));
        });
    }

    @Override
    public void shutdown() {
        send(Cmd.POWER_OFF, null, "off", null);
    }

    @Override
    public Bundle getCameraExInfo() {
        return null;
    }

    @Override
    public int getCameraChip() {
        return CamChip.AMB;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Battery polling runs only while resumed.
        mHandler.stopRefreshBatteryStatus();
    }

    @Override
    public void onResume() {
        super.onResume();
        mHandler.startRefreshBatteryStatus();
    }

    @Override
    public void release() {
        // mReleased goes first so execute and call refuse new work; shutdownNow interrupts a
        // waiting request, and closing the socket ends the reader, which sees mReleased and
        // reports nothing.
        mReleased = true;
        mExecutor.shutdownNow();
        closeSocket();
        mHandler.release();
    }

    // ---- media ----

    /** The camera's path of a media URL: http://AMBAHOST/SD/DCIM/... is /tmp/SD0/DCIM/... */
    public static String toCameraPath(String url) {
        // For example the URL of /SD/DCIM/100MEDIA/A.MP4 becomes /tmp/SD0/DCIM/100MEDIA/A.MP4; a
        // URL with another prefix comes back unchanged.
        return url.replace("http://" + AMBAHOST + "/SD/", "/tmp/SD0/");
    }

    @Override
    public void getMediaList(@NonNull final MediaType mediaType, @NonNull final SJCamResponseListener<List<MediaModel>> listener) {
        execute(() -> {
            // Runs on the command thread, so these CD and LS commands are not interleaved with
            // others.
            final List<MediaModel> list = listMedia(mediaType);
            mHandler.post(() -> {
                if (list == null) postResponseListener(null, null, listener);
                else postResponseListener(listener, list, null);
            });
        });
    }

    /** Each folder of DCIM, listed with sizes and dates ("NAME": "SIZE bytes|yyyy-MM-dd HH:mm:ss"). */
    private List<MediaModel> listMedia(MediaType mediaType) {
        // Only a null answer to CD stops the listing; it is LS's answer that is used.
        AmbaCamResponse folders = request(Cmd.CD, null, DCIM) == null ? null : request(Cmd.LS, null, " -D -S");
        if (folders == null) return null;
        List<MediaModel> list = new ArrayList<>();
        DecimalFormat format = new DecimalFormat("##0.0");
        for (String[] folder : folders.getPairs("listing")) {
            // Entries whose name ends in / are folders; files directly in DCIM are skipped.
            if (!folder[0].endsWith("/")) continue;
            AmbaCamResponse files = request(Cmd.CD, null, DCIM + "/" + folder[0]) == null ? null : request(Cmd.LS, null, " -D -S");
            // One folder without an answer fails the whole list.
            if (files == null) return null;
            for (String[] file : files.getPairs("listing")) {
                String name = file[0];
                // A name without a dot gives the whole name as ext, which then matches no type.
                String ext = name.substring(name.lastIndexOf('.') + 1).toUpperCase(Locale.US);
                boolean video = ext.equals("MP4") || ext.equals("MOV");
                // VIDEO keeps MP4 and MOV, PHOTO keeps JPG, and any other type keeps both.
                if (mediaType == MediaType.VIDEO ? !video : mediaType == MediaType.PHOTO ? !ext.equals("JPG") : !video && !ext.equals("JPG"))
                    continue;
                String[] sizeTime = file[1].split("\\|");
                long size = Long.parseLong(sizeTime[0].replace("bytes", "").trim());
                MediaModel media = new MediaModel();
                media.setModel(AmbaCamera.class.getSimpleName());
                // Folder names already end in /, so the file name is joined directly.
                media.setPath("http://" + AMBAHOST + "/SD/DCIM/" + folder[0] + name);
                media.setName(name);
                // For example a size part of 3145728 bytes shows as 3145728 / 1024 / 1024 = 3.0
                // MB.
                media.setSize(format.format(size / 1024.0 / 1024.0) + " MB");
                // Without a time part the time stays null.
                media.setTime(sizeTime.length > 1 ? sizeTime[1] : null);
                media.setSj8FileSize(size);
                list.add(media);
            }
        }
        Collections.sort(list);
        return list;
    }

    @Override
    public void deleteMediaFile(String url, SJCamResponseListener<SJCamResponse> listener) {
        // An empty URL is answered without sending a command.
        if (TextUtils.isEmpty(url)) {
            postResponseListener(null, null, listener);
            return;
        }
        send(Cmd.DELETE_FILE, null, toCameraPath(url), deliver(listener));
    }

    @Override
    public boolean deleteMediaFile(final String url) {
        if (TextUtils.isEmpty(url)) return false;
        // Blocks the caller until the command thread has run the delete, so it must not be called
        // from that thread.
        AmbaCamResponse response = call(() -> request(Cmd.DELETE_FILE, null, toCameraPath(url)));
        return response != null && response.isSuccess();
    }

    /** Tells the camera the phone's address, for the data port. */
    public void sendClientInfo(String ip, SJCamResponseListener<SJCamResponse> listener) {
        send(Cmd.SET_CLIENT_INFO, "TCP", ip, deliver(listener));
    }

    /**
     * Asks for a file's thumbnail ("thumb") or its first H.264 frame ("idr") on the data port. The
     * md5 of the data is in the reply, or in the end-of-transfer notification.
     */
    public void getThumb(String path, String type, SJCamResponseListener<SJCamResponse> listener) {
        transfer(Cmd.GET_THUMB, type, path, listener);
    }

    /** Asks for a whole file on the data port; its end goes to the DownBitmapEvent. */
    public void getFile(String path, SJCamResponseListener<SJCamResponse> listener) {
        transfer(Cmd.GET_FILE, null, path, listener);
    }

    /** A transfer the camera refuses sends no end notification, so its DownBitmapEvent is dropped. */
    private void transfer(int msgId, String type, String path, SJCamResponseListener<SJCamResponse> listener) {
        // The event current when the transfer is asked for is captured; it is dropped on failure
        // only if no newer event was set meanwhile, so a newer listener survives.
        final DownBitmapEvent event = mDownBitmapEvent;
        final Reply reply = deliver(listener);
        send(msgId, type, path, response -> {
            if ((response == null || !response.isSuccess()) && mDownBitmapEvent == event) mDownBitmapEvent = null;
            reply.on(response);
        });
    }

    /** The listener for the next transfer's end; it replaces an earlier one and is called once. */
    public void addDownBitmapEventListener(DownBitmapEvent event) {
        // Must be set before getThumb or getFile, since transfer captures the current one.
        mDownBitmapEvent = event;
    }

    /** Whether a transfer's end is awaited: until then its data may still come on the data port. */
    public boolean isTransferring() {
        // Cleared by the end-of-transfer notification or by a failed transfer's reply.
        return mDownBitmapEvent != null;
    }
}

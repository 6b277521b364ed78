/*
 * Starts the crash reporter, UMEvent and MediaStorageKt.bindToWifi when the app starts, and
 * exposes the instance through a static field. It also keeps two values, free SD card space and
 * firmware version, only in memory through plain getters and setters.
 */
package com.melvevex.camera;

import android.app.Application;

import com.tencent.bugly.crashreport.CrashReport;
import com.melvevex.camera.utils.MediaStorageKt;
import com.melvevex.camera.utils.UMEvent;

public class App extends Application {
    public static App app;
    private float SDCardFreeSpaceNum;
    private String firmwareVersion;

    @Override
    public void onCreate() {
        super.onCreate();
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
        UMEvent.init(this,"YOUR_UMENG_APP_KEY");
        MediaStorageKt.bindToWifi(this);
        // app is set after the init calls, so getApp returns null while they run.
        app = this;
    }

    public static App getApp() {
        return app;
    }

    public float getSDCardFreeSpaceNum() {
        return SDCardFreeSpaceNum;
    }

    public void setSDCardFreeSpaceNum(float SDCardFreeSpaceNum) {
        this.SDCardFreeSpaceNum = SDCardFreeSpaceNum;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }
}

package com.melvevex.camera.core;

/**
 * What a connection learns about the camera.
 */
public class CameraInfoModel {
    public static final int TV_MODE_NTSC = 1;
    public static final int TV_MODE_PAL = 2;

    private String cameraModel;
    private String firVersion;
    private int recordeTime;
    private int tvMode = TV_MODE_NTSC;

    public String getCameraModel() {
        return cameraModel;
    }

    public void setCameraModel(String cameraModel) {
        this.cameraModel = cameraModel;
    }

    public String getFirVersion() {
        return firVersion;
    }

    public void setFirVersion(String firVersion) {
        this.firVersion = firVersion;
    }

    /** Seconds recorded so far when the camera was already recording. */
    public void setRecordeTime(int recordeTime) {
        this.recordeTime = recordeTime;
    }

    /** {@link #TV_MODE_NTSC} or {@link #TV_MODE_PAL}. */
    public int getTvMode() {
        return tvMode;
    }

    public void setTvMode(int tvMode) {
        this.tvMode = tvMode;
    }
}

package com.melvevex.camera.core.params;

import java.util.ArrayList;
import java.util.List;

/**
 * The setting items of one camera model as the data file lists them.
 */
public class CameraParamModel {
    private final String mModel;
    private final List<Param> mParams;
    private boolean mEnable;

    public CameraParamModel(String model, List<Param> params) {
        mModel = model;
        mParams = params;
        mEnable = !params.isEmpty();
    }

    public String getModel() {
        return mModel;
    }

    public List<Param> getParams() {
        return mParams;
    }

    /** Usable: it has items and no interceptor turned it off. */
    public boolean isEnable() {
        return mEnable;
    }

    public void setEnable(boolean enable) {
        mEnable = enable;
    }

    public static class Param {
        public String cmd;
        public String title;
        public int type;
        public int isQuickSettings;
        public List<String> list = new ArrayList<>();
    }
}

package com.melvevex.camera.core.params;

import java.util.ArrayList;
import java.util.List;

/**
 * The setting items of one camera model as the data file lists them.
 */
public class CameraParamModel {
    private final List<Param> mParams;

    public CameraParamModel(List<Param> params) {
        mParams = params;
    }

    public List<Param> getParams() {
        return mParams;
    }

    /** Usable: it has items. */
    public boolean isEnable() {
        return !mParams.isEmpty();
    }

    public static class Param {
        public String cmd;
        public String title;
        public int type;
        public int isQuickSettings;
        public List<String> list = new ArrayList<>();
    }
}

package com.melvevex.camera.core.params;

import android.content.Context;

import com.melvevex.camera.core.SJCameraSettingItem;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads a camera model's setting items from {@link #PARAMS_FILE}.
 * File keys: model name -> array of {cmd, title, type (SJCameraSettingItem.Type), isQuickSettings
 * (0, or 1/2/3 photo/video/time-lapse resolution), list (value texts, commands "0", "1", ...)}.
 */
public class CameraParamPresenter {
    public static final String PARAMS_FILE = "camera_params.json";
    private final Context mContext;

    public CameraParamPresenter(Context context) {
        mContext = context;
    }

    /**
     * @return the model's items after the interceptor, or null when the file does not list the
     * model (or cannot be read).
     */
    public CameraParamModel getParams(String cameraModel, ParamInterceptor interceptor) {
        try {
            JSONObject all = new JSONObject(readAsset());
            JSONArray items = all.optJSONArray(cameraModel);
            if (items == null) return null;
            List<CameraParamModel.Param> params = new ArrayList<>();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                CameraParamModel.Param param = new CameraParamModel.Param();
                param.cmd = item.optString("cmd", null);
                param.title = item.optString("title");
                param.type = item.optInt("type");
                param.isQuickSettings = item.optInt("isQuickSettings");
                JSONArray list = item.optJSONArray("list");
                for (int j = 0; list != null && j < list.length(); j++) param.list.add(list.getString(j));
                params.add(param);
            }
            CameraParamModel model = new CameraParamModel(params);
            if (interceptor != null) interceptor.intercept(model);
            return model;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public List<SJCameraSettingItem> parseCameraParams(CameraParamModel model) {
        List<SJCameraSettingItem> items = new ArrayList<>();
        for (CameraParamModel.Param param : model.getParams()) {
            SJCameraSettingItem item = new SJCameraSettingItem();
            item.cmd = param.cmd;
            item.title = param.title;
            item.type = param.type;
            item.isQuickSettings = param.isQuickSettings;
            item.index = items.size();
            item.setListValue(param.list); // never null, so items without a camera list are kept
            items.add(item);
        }
        return items;
    }

    private String readAsset() throws Exception {
        try (InputStream in = mContext.getAssets().open(PARAMS_FILE)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toString("UTF-8");
        }
    }
}

package com.melvevex.camera.amba;

import com.melvevex.camera.core.SJCamResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * One JSON message of the Amba camera: a reply ({@code rval} 0 is success) or a notification
 * ({@code msg_id} 7). The value is the {@code param} field.
 */
public class AmbaCamResponse implements SJCamResponse {
    private final String mSource;
    private JSONObject mJson;

    public AmbaCamResponse(String source) {
        mSource = source;
        try {
            mJson = new JSONObject(source);
        } catch (JSONException e) {
            mJson = new JSONObject();
        }
    }

    public int getMsgId() {
        return mJson.optInt("msg_id", -1);
    }

    @Override
    public boolean isSuccess() {
        return mJson.optInt("rval", -1) == 0;
    }

    @Override
    public String getValue() {
        return mJson.optString("param");
    }

    @Override
    public String getSource() {
        return mSource;
    }

    public String getString(String key) {
        return mJson.optString(key);
    }

    /** A string array field, e.g. a setting's "options"; empty when missing. */
    public List<String> getList(String key) {
        List<String> list = new ArrayList<>();
        JSONArray array = mJson.optJSONArray(key);
        for (int i = 0; array != null && i < array.length(); i++) list.add(array.optString(i));
        return list;
    }

    /** An array of one-key objects, e.g. all settings or a directory "listing", as [key, value] pairs. */
    public List<String[]> getPairs(String key) {
        List<String[]> pairs = new ArrayList<>();
        JSONArray array = mJson.optJSONArray(key);
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null) continue;
            for (Iterator<String> keys = item.keys(); keys.hasNext(); ) {
                String k = keys.next();
                pairs.add(new String[]{k, item.optString(k)});
            }
        }
        return pairs;
    }
}

// Stand-in for the UMeng analytics SDK's MobclickAgent (com.umeng.analytics): sends nothing, keeps the last
// event id and attributes in memory so tests can see them.
package com.umeng.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class MobclickAgent {
    private static String lastEventId;
    private static Map<String, String> lastEventAttributes;

    public static void onEvent(Context context, String eventId, Map<String, String> attributes) {
        lastEventId = eventId;
        lastEventAttributes = attributes == null ? null : new HashMap<>(attributes);
    }

    public static String getLastEventId() {
        return lastEventId;
    }

    public static Map<String, String> getLastEventAttributes() {
        return lastEventAttributes;
    }
}

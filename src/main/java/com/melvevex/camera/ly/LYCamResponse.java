package com.melvevex.camera.ly;

import android.util.Xml;

import com.melvevex.camera.core.SJCamResponse;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * An LY camera reply or notification:
 * {@code <Function><Cmd>3012</Cmd><Status>0</Status><Value>..</Value><String>..</String></Function>}.
 * The first Cmd, Status and Value count (list replies repeat them per entry); a status of 0 is
 * success. What was read before a parse error is kept.
 */
public class LYCamResponse implements SJCamResponse {
    private final String mSource;
    private int mCmd;
    private int mStatus = -1;
    private String mValue;
    private final List<String> mStrings = new ArrayList<>();

    public LYCamResponse(String xml) {
        mSource = xml;
        boolean hasCmd = false, hasStatus = false;
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) continue;
                String name = parser.getName();
                if (name.equals("Cmd") && !hasCmd) {
                    mCmd = Integer.parseInt(parser.nextText().trim());
                    hasCmd = true;
                } else if (name.equals("Status") && !hasStatus) {
                    mStatus = Integer.parseInt(parser.nextText().trim());
                    hasStatus = true;
                } else if (name.equals("Value") && mValue == null) {
                    mValue = parser.nextText();
                } else if (name.equals("String")) {
                    mStrings.add(parser.nextText());
                }
            }
        } catch (Exception ignored) {
        }
    }

    public int getCmd() {
        return mCmd;
    }

    public int getStatus() {
        return mStatus;
    }

    @Override
    public boolean isSuccess() {
        return mStatus == 0;
    }

    @Override
    public String getValue() {
        return mValue;
    }

    /** The first String, or the Value when there is none, or "". */
    public String getString() {
        if (!mStrings.isEmpty()) return mStrings.get(0);
        return mValue != null ? mValue : "";
    }

    /** All String entries, or null when there is none. */
    public String[] getStrings() {
        return mStrings.isEmpty() ? null : mStrings.toArray(new String[0]);
    }

    /** The reply's XML, which the list parsers read whole. */
    public String getData() {
        return mSource;
    }

    @Override
    public String getSource() {
        return mSource;
    }

    @Override
    public String toString() {
        return mSource;
    }
}

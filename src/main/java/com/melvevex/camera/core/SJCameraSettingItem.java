/*
 * Serializable description of one camera setting: its command code, UI type, current raw value in
 * paramValue, and a list of Items that pair a shown value with the command sent to the camera. The
 * setList methods build or update that list from strings the camera supplies. The getDefault
 * methods find paramValue among the item commands and cache the matching position in
 * paramValueIndex.
 */
package com.melvevex.camera.core;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SJCameraSettingItem implements Serializable {
    public String cmd;
    /**
     * Read by SJCamera.initData to pick the resolution items; 0 means none.
     */
    public int isQuickSettings; //快捷设置：1 拍照分辨率 2 视频分辨率 3 延时视频分辨率
    public List<Items> list;
    public int index;
    public String title;
    public int type;
    public String paramValue;
    /**
     * Written as a side effect of getDefaultValue and getDefaultDisplayValue, so it is only
     * current after one of them runs.
     */
    public int paramValueIndex;
    public boolean toggle;

    /**
     * A new list gets each value's position as its command ("0", "1", …). On an existing list only
     * the positions present in both are overwritten: with 3 items and values ["a","b"], items 0
     * and 1 change and item 2 is kept.
     */
    public void setListValue(List<String> values) {
        if (values == null) return;
        int i = 0;
        if (list == null) {
            list = new ArrayList<>();
            for (String value : values) {
                Items items = new Items();
                items.value = value;
                items.command = "" + i;
                list.add(items);
                i++;
            }
        } else {
            //如果list已经有值了；只设置对应索引的value；
            for (int j = 0; j < list.size(); j++) {
                if (j < values.size()) {
                    list.get(j).value = values.get(j);
                    list.get(j).command = "" + j;
                }
            }
        }
    }
    /**
     * 这个方法是用来对分辨率进行特殊处理的 相机无法显示的修改为正确的展示数据
     * @param values
     */
    public void setListValuecz(List<String> values) {
        // A null input clears the list, whereas setListValue ignores null.
        if (values == null) {
            list = null;
            return;
        }
        int i = 0;
        if (list == null) {
            list = new ArrayList<>();
            for (String value : values) {
                Items items = new Items();
                items.value = value;
                items.command = "" + i;
                list.add(items);
                i++;
            }
        } else {
            //如果list已经有值了；修改以前的，并且添加
            List<Items> oldList = new ArrayList<>(); //保留原来的；
            oldList.addAll(list);

            list.clear();
            list = null;
            list = new ArrayList<>();
            i = 0;
            for (String value : values) {
                Items items = new Items();
                items.value = value;
                items.command = "" + i;
                list.add(items);
                i++;
            }
            //如果现在的和之前一样；那么就添加一个展示文本;
            if (oldList.size() == values.size()) {
                for (int j = 0; j < oldList.size(); j++) {
                    try {
                       list.get(j).displayValue = oldList.get(j).value;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
    /**
     * 处理录影分辨率：每项格式为 value-command，按"-"拆分为显示值和指令；
     *
     * @param values
     */
    public void setListVideoValuecz(List<String> values) {
        // Every string must contain a "-": the text before the first "-" becomes value and the
        // next part becomes command, so "1080P-2" gives value "1080P" and command "2". A string
        // with no "-" throws when [1] is read.
        if (values == null) {
            list = null;
            return;
        }
        if (list == null) {
            list = new ArrayList<>();
            for (String value : values) {
                Items items = new Items();
                items.value = value.split("-")[0];
                items.command = value.split("-")[1];
                list.add(items);
            }
        } else {
            //如果list已经有值了；修改以前的，并且添加
            List<Items> oldList = new ArrayList<>(); //保留原来的；
            oldList.addAll(list);

            list.clear();
            list = null;
            list = new ArrayList<>();
            for (String value : values) {
                Items items = new Items();
                items.value = value.split("-")[0];
                items.command = value.split("-")[1];
                list.add(items);
            }
            //如果现在的和之前一样；那么就添加一个展示文本;
            if (oldList.size() == values.size()) {
                for (int j = 0; j < oldList.size(); j++) {
                    try {
                        list.get(j).displayValue = oldList.get(j).value;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }


    /**
     * Needs a non-null list. The first option whose command equals paramValue stores its position
     * and returns its value; if none matches, it returns "" and leaves paramValueIndex unchanged.
     */
    public String getDefaultValue() {
        int index = 0;
        for (Items temp : list) {
            if (TextUtils.equals(paramValue, temp.command)) {
                paramValueIndex = index;
                return temp.value;
            }
            index++;
        }
        return "";
    }

    /**
     * Same lookup as getDefaultValue, but it prefers the displayValue set by the cz methods.
     */
    public String getDefaultDisplayValue() {
        int index = 0;
        for (Items temp : list) {
            if (TextUtils.equals(paramValue, temp.command)) {
                paramValueIndex = index;
                return temp.displayValue != null ? temp.displayValue : temp.value;
            }
            index++;
        }
        return "";
    }

    /**
     * Relies on the side effect of getDefaultValue to refresh paramValueIndex before returning it.
     */
    public int getDefaultId() {
        getDefaultValue();
        return paramValueIndex;
    }

    /**
     * Items in a new list get a command but a null value; on an existing list commands are
     * overwritten by position and extra commands are dropped.
     */
    public void setListCommand(List<String> commands) {
        if (commands == null) return;
        if (list == null) {
            list = new ArrayList<>();
            for (String command : commands) {
                Items items = new Items();
                items.command = command;
                list.add(items);
            }
        } else {
            //如果list已经有值了；只设置对应索引的command；
            for (int j = 0; j < list.size(); j++) {
                if (j < commands.size()) {
                    list.get(j).command = commands.get(j);
                }
            }
        }
    }

    /**
     * CATEGORY (-1) marks group headers, which SJCamera.getAllCommands skips.
     */
    public interface Type {
        int LIST = 0;
        int TOGGLE = 1;//开关
        int SEEKBAR = 2;//滑动条
        int TEXT = 3;//文本数字点击
        int WIFISETTING = 4;
        int FORMATSDCARD = 5;
        int RESET = 6;
        int TITLE = 7;
        int EX_DATA = 8;
        int CATEGORY = -1;
    }

    @Override
    public String toString() {
        return "SJCameraSettingItem{" +
                "cmd='" + cmd + '\'' +
                ", isQuickSettings=" + isQuickSettings +
                ", list=" + list +
                ", index=" + index +
                ", title='" + title + '\'' +
                ", type=" + type +
                ", paramValue='" + paramValue + '\'' +
                ", paramValueIndex=" + paramValueIndex +
                ", toggle=" + toggle +
                '}';
    }

    /**
     * One selectable option: value is what the camera reports, command is what paramValue is
     * compared with, and displayValue, when set, is the label shown instead.
     */
    public static class Items implements Serializable {
        public String value;
        public String displayValue;//显示value;
        public String command;
        public boolean isDefault;

        @Override
        public String toString() {
            return "Items{" +
                    "value='" + value + '\'' +
                    ", displayValue='" + (displayValue == null ?  "" : displayValue)  + '\'' +
                    ", command='" + command + '\'' +
                    ", isDefault=" + isDefault +
                    '}';
        }
    }
}

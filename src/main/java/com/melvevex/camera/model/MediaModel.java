/*
 * Parcelable record of one file listed from the camera, whose setters derive further fields:
 * setName computes the local path and downloaded flag, setPath infers the type and, for LY
 * cameras, a thumbnail URL, and setTime normalizes the time and pulls out the date. Identity is
 * the remote path (equals and hashCode), and ordering is by time string, descending. Because
 * setPath reads the model, setModel must run before setPath for the LY thumbnail to be built.
 */
package com.melvevex.camera.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.melvevex.camera.ly.LYCamera;
import com.melvevex.camera.utils.FileUtils;

import java.io.File;

public class MediaModel implements Comparable<MediaModel>, Parcelable {

    public static final String FINISH = "get_file_finish";

    public static final int TYPE_IMAGE = 0;
    public static final int TYPE_VIDEO = 1;
    @NonNull
    private String name;        //文件名称
    @NonNull
    private String path;        //文件http路径
    private String thumbUrl;    //缩略图http路径
    @NonNull
    private String size;        //文件大小
    @NonNull
    private String time;        //文件时间
    private String date;        //日期
    /**
     * Filled by setPath from the file extension rather than set directly by callers.
     */
    private int type;           //文件类型 0：图片 1：视频
    private String model;       //机型
    private String localPath;   //本地路径
    private boolean selected;   //是否选中
    private boolean downloaded; //是否下载

    /**
     * sj8IsGetThumb is a boxed Boolean; starting it at false keeps writeToParcel, which unboxes
     * it, from meeting a null on a fresh object.
     */
    public MediaModel() {
        sj8IsGetThumb = false;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, with each boolean stored as one
     * byte.
     */
    protected MediaModel(Parcel in) {
        sj8IsGetThumb = false;
        name = in.readString();
        path = in.readString();
        thumbUrl = in.readString();
        size = in.readString();
        time = in.readString();
        date = in.readString();
        type = in.readInt();
        model = in.readString();
        localPath = in.readString();
        selected = in.readByte() == 1;
        downloaded = in.readByte() == 1;
        sj8FileSize = in.readLong();
        sj8IsGetThumb = in.readByte() != 0;
    }

    public Boolean getSj8IsGetThumb() {
        return sj8IsGetThumb;
    }

    public void setSj8IsGetThumb(Boolean sj8IsGetThumb) {
        this.sj8IsGetThumb = sj8IsGetThumb;
    }

    public long getSj8FileSize() {
        return sj8FileSize;
    }

    public void setSj8FileSize(long sj8FileSize) {
        this.sj8FileSize = sj8FileSize;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public String getSize() {
        return size;
    }

    public String getTime() {
        return time;
    }

    public String getDate() {
        return date;
    }

    public int getType() {
        return type;
    }

    public String getModel() {
        return model;
    }

    public String getLocalPath() {
        return localPath;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setName(String name) {
        this.name = name;
        // Takes the last path part, lower-cased, with ".mov" turned into ".mp4", e.g.
        // "DCIM/A001.MOV" becomes "a001.mp4" under FileUtils.getMediaPath().
        String fileName = new File(name.toLowerCase().replace(".mov",".mp4")).getName();
        String localPath = FileUtils.getMediaPath() + File.separator + fileName;
        setLocalPath(localPath);
        // Only ever sets downloaded to true; a missing local file leaves the earlier value
        // unchanged.
        if (FileUtils.isFileExist(localPath)) {
            setDownloaded(true);
        }
    }

    public void setPath(String path) {
        this.path = path;
        // The extension runs from the last dot inclusive, e.g. "/x/b.MOV" gives ".MOV", a video;
        // every other extension counts as an image.
        String end = path.substring(path.lastIndexOf("."), path.length());
        if (end.equalsIgnoreCase(".mp4") || end.equalsIgnoreCase(".mov")) {
            setType(TYPE_VIDEO);
        } else {
            setType(TYPE_IMAGE);
        }
        //构造一个LY相机的缩略图地址
        if (TextUtils.equals(getModel(), LYCamera.class.getSimpleName())) {
            setThumbUrl(path + "?custom=1&cmd=4001");
        }
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public void setTime(String time) {
        // A null or empty time is ignored, and time and date keep their earlier values.
        if (!TextUtils.isEmpty(time)) {
            String replace = time.replaceAll("/", "-");
            String[] split = replace.split(" ");
            // The date is the part before the first space, e.g. "YYYY/MM/DD hh:mm" gives
            // "YYYY-MM-DD". The else branch runs only for an all-space string, for which split
            // returns an empty array.
            if (split.length > 0) {
                setDate(split[0].trim());
            } else {
                setDate(replace.trim());
            }
            // The whole slash-replaced string is kept untrimmed as the time.
            this.time = replace;
        }
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public boolean isVideo() {
        return getType() == TYPE_VIDEO;
    }

    @Override
    public int compareTo(@NonNull MediaModel media) {
        // Sorting is by time string, descending. That is newest first only while all times share
        // one fixed-width format. An empty time on this side sorts first; two empty times are equal.
        if (TextUtils.isEmpty(getTime())) return TextUtils.isEmpty(media.getTime()) ? 0 : -1;
        if (TextUtils.isEmpty(media.getTime())) return 1;
        return media.getTime().compareTo(getTime());
    }

    @Override
    public boolean equals(Object obj) {
        MediaModel media = (MediaModel) obj;
        // Paths match when both are null as well as when the strings are equal.
        return TextUtils.equals(getPath(), media.getPath());
    }

    @Override
    public int hashCode() {
        // Hashes the path, the one field equals compares.
        return path == null ? 0 : path.hashCode();
    }

    @Override
    public String toString() {
        return "日期:" + getDate() + "\n时间:" + getTime() + "\nurl:" + getPath() + "\n缩略图:" + getThumbUrl() + "\n类型:" + getType();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(path);
        dest.writeString(thumbUrl);
        dest.writeString(size);
        dest.writeString(time);
        dest.writeString(date);
        dest.writeInt(type);
        dest.writeString(model);
        dest.writeString(localPath);
        dest.writeByte((byte) (selected ? 1 : 0));
        dest.writeByte((byte) (downloaded ? 1 : 0));
        // The two sj8 fields go last, after the booleans; the Parcel constructor reads them in the
        // same place.
        dest.writeLong(sj8FileSize);
        // Unboxes sj8IsGetThumb, so it must be non-null at this point.
        dest.writeByte((byte) (sj8IsGetThumb ? 1 : 0));
    }

    public static final Parcelable.Creator<MediaModel> CREATOR = new Parcelable.Creator<MediaModel>() {
        @Override
        public MediaModel createFromParcel(Parcel source) {
            return new MediaModel(source);
        }

        @Override
        public MediaModel[] newArray(int size) {
            return new MediaModel[size];
        }
    };

    /**
     * Parceled as a long after the booleans; zero until set.
     */
    private long sj8FileSize;

    /**
     * Boxed flag, kept at false by both constructors unless set.
     */
    private Boolean sj8IsGetThumb;
}

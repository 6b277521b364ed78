/*
 * Parcelable holder for one album entry: its path, added date, a type flag set to TYPE_IMAGE or
 * TYPE_VIDEO, and an optional Uri. writeToParcel, readFromParcel and the Parcel constructor all
 * use the order path, date, type, Uri, and those three must stay in step.
 */
package com.melvevex.camera.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class AlbumItemModel implements Parcelable {

    public static final int TYPE_IMAGE = 0x01;
    public static final int TYPE_VIDEO = 0x02;
    private String mPath;
    private long mAddedDate;
    private int mType;
    /**
     * Null when the object is built by the three-argument or no-argument constructor; a null value
     * is still written and read back as null.
     */
    private Uri mFileUri;

    public AlbumItemModel(String path, long addedDate, int type) {
        mPath = path;
        mAddedDate = addedDate;
        mType = type;
    }

    public AlbumItemModel(String path, long addedDate, int type, Uri fileUri) {
        mPath = path;
        mAddedDate = addedDate;
        mType = type;
        mFileUri = fileUri;
    }

    public AlbumItemModel() {
    }

    public String getPath() {
        return mPath;
    }

    public void setPath(String path) {
        mPath = path;
    }

    public long getAddedDate() {
        return mAddedDate;
    }

    public void setAddedDate(long addedDate) {
        mAddedDate = addedDate;
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        mType = type;
    }

    public Uri getFileUri() {
        return mFileUri;
    }

    public void setFileUri(Uri fileUri) {
        mFileUri = fileUri;
    }

    /**
     * isImage and isVideo are both false for any other type value, such as the default 0 from the
     * no-argument constructor.
     */
    public boolean isImage() {
        return mType == TYPE_IMAGE;
    }

    public boolean isVideo() {
        return mType == TYPE_VIDEO;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mPath);
        dest.writeLong(this.mAddedDate);
        dest.writeInt(this.mType);
        dest.writeParcelable(this.mFileUri, flags);
    }

    /**
     * Refills an existing instance in the same field order as writeToParcel, overwriting every
     * field.
     */
    public void readFromParcel(Parcel source) {
        this.mPath = source.readString();
        this.mAddedDate = source.readLong();
        this.mType = source.readInt();
        // The Uri class loader is passed so the stored Uri subclass can be recreated.
        this.mFileUri = source.readParcelable(Uri.class.getClassLoader());
    }

    protected AlbumItemModel(Parcel in) {
        this.mPath = in.readString();
        this.mAddedDate = in.readLong();
        this.mType = in.readInt();
        this.mFileUri = in.readParcelable(Uri.class.getClassLoader());
    }

    public static final Parcelable.Creator<AlbumItemModel> CREATOR = new Parcelable.Creator<AlbumItemModel>() {
        @Override
        public AlbumItemModel createFromParcel(Parcel source) {
            return new AlbumItemModel(source);
        }

        @Override
        public AlbumItemModel[] newArray(int size) {
            return new AlbumItemModel[size];
        }
    };
}

/*
 * Binds each MediaModel to an item_media cell. Glide loads its thumbnail URL, and the select check
 * box and the downloaded mark follow the adapter's mode and the item's flags. setEditEnable
 * switches the mode for every cell at once, clearing all selections and redrawing.
 */
package com.melvevex.camera.medialib.medialist;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.melvevex.camera.R;
import com.melvevex.camera.model.MediaModel;
import com.melvevex.camera.widget.adapter.CommonAdapter;

import java.util.List;

/**
 * Grid cells of the camera's files: the thumbnail, the check box in select mode and the
 * downloaded mark.
 */
public class MediaAdapter extends CommonAdapter<MediaModel> {

    private boolean mEditEnable;

    public MediaAdapter(Context context, List<MediaModel> datas) {
        super(context, R.layout.item_media, datas);
    }

    /** Entering or leaving select mode starts with nothing selected. */
    public void setEditEnable(boolean editEnable) {
        mEditEnable = editEnable;
        for (MediaModel media : mDatas) {
            media.setSelected(false);
        }
        notifyDataSetChanged();
    }

    public boolean isEditEnable() {
        return mEditEnable;
    }

    @Override
    protected void convert(ViewHolder holder, MediaModel item, int position) {
        ImageView thumb = holder.getView(R.id.iv_thumb);
        // A dark gray fills the cell until the thumbnail arrives.
        Glide.with(mContext).load(item.getThumbUrl()).placeholder(android.R.color.darker_gray)
                .centerCrop().into(thumb);
        CheckBox select = holder.getView(R.id.cb_select);
        // Visibility and check state are set on every bind, so a reused cell never keeps the
        // previous item's state.
        select.setVisibility(mEditEnable ? View.VISIBLE : View.GONE);
        select.setChecked(item.isSelected());
        holder.getView(R.id.iv_downloaded).setVisibility(item.isDownloaded() ? View.VISIBLE : View.GONE);
    }
}

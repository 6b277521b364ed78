/*
 * Binds album grid cells. The base adapter inflates item_album for each row and calls convert.
 * Convert loads the file at the item's path through Glide into the cell's thumbnail view.
 */
package com.melvevex.camera.widget.adapter;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.melvevex.camera.R;
import com.melvevex.camera.model.AlbumItemModel;

import java.io.File;
import java.util.List;

/** Grid cells of the local album: each file's thumbnail. */
public class AlbumSubAdapter extends CommonAdapter<AlbumItemModel> {

    public AlbumSubAdapter(Context context, List<AlbumItemModel> datas) {
        super(context, R.layout.item_album, datas);
    }

    @Override
    protected void convert(ViewHolder holder, AlbumItemModel item, int position) {
        ImageView thumb = holder.getView(R.id.iv_thumb);
        // The gray placeholder fills the cell until the decode finishes. Center crop fills the
        // square cell without distortion.
        Glide.with(mContext).load(new File(item.getPath())).placeholder(android.R.color.darker_gray)
                .centerCrop().into(thumb);
    }
}

package com.melvevex.camera.widget.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.melvevex.camera.model.AlbumItemModel;
import com.melvevex.camera.widget.AttacherImageView;

import java.io.File;
import java.util.List;

import uk.co.senab.photoview.PhotoViewAttacher;

/** One zoomable page per file; a tap on a page goes to the listener with its position. */
public class AlbumPreviewPagerAdapter extends PagerAdapter {

    public interface OnAlbumPreviewItemClickListener {
        void onAlbumPreviewItemClick(int position);
    }

    private final List<AlbumItemModel> mDatas;
    private final OnAlbumPreviewItemClickListener mListener;

    public AlbumPreviewPagerAdapter(List<AlbumItemModel> datas, OnAlbumPreviewItemClickListener listener) {
        mDatas = datas;
        mListener = listener;
    }

    @Override
    public int getCount() {
        return mDatas == null ? 0 : mDatas.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        AlbumItemModel item = mDatas.get(position);
        AttacherImageView view = new AttacherImageView(container.getContext());
        PhotoViewAttacher attacher = new PhotoViewAttacher(view);
        view.setAttacher(attacher);
        // The attacher takes the touches, so taps come through its listener.
        attacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
            @Override
            public void onViewTap(View v, float x, float y) {
                mListener.onAlbumPreviewItemClick(position);
            }
        });
        // Taps need a drawable on the page: a video shows a play sign until its frame loads.
        Glide.with(container.getContext()).load(new File(item.getPath()))
                .placeholder(item.isVideo() ? android.R.drawable.ic_media_play : 0)
                .dontAnimate().into(view);
        container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /** Pages are rebuilt after a delete, so each keeps the right position. */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}

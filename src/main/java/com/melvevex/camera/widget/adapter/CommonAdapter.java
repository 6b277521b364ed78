/*
 * Provides a reusable RecyclerView adapter that inflates one layout for every row and leaves
 * binding to a subclass's convert. onCreateViewHolder gives each holder one click listener, which
 * reads the holder's position only when clicked. onBindViewHolder passes the position through
 * getIndexForPosition before reading the data list. ViewHolder caches child views by id, so
 * repeated binds skip findViewById.
 */
package com.melvevex.camera.widget.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * RecyclerView adapter base: one item layout, items bound by {@link #convert}, item clicks passed
 * to the {@link CommonClickListener} as adapter positions.
 */
public abstract class CommonAdapter<T> extends RecyclerView.Adapter<CommonAdapter.ViewHolder> {

    public interface CommonClickListener {
        void onCommonClick(int position);
    }

    protected final Context mContext;
    protected final List<T> mDatas;
    private final int mLayoutId;
    /**
     * Holds one listener at most. A later addCommonClickListener replaces the earlier one, and
     * passing null turns click reporting off.
     */
    private CommonClickListener mClickListener;

    public CommonAdapter(Context context, int layoutId, List<T> datas) {
        mContext = context;
        mLayoutId = layoutId;
        mDatas = datas;
    }

    public void addCommonClickListener(CommonClickListener listener) {
        mClickListener = listener;
    }

    /** The index in the data list of the item shown at an adapter position. */
    public int getIndexForPosition(int position) {
        // The identity mapping here. Overriding it changes which data item onBindViewHolder hands
        // to convert, while convert still receives the adapter position.
        return position;
    }

    protected abstract void convert(ViewHolder holder, T item, int position);

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(LayoutInflater.from(mContext).inflate(mLayoutId, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at click time rather than captured at creation, because a recycled holder
                // moves between positions. NO_POSITION means the row has no current adapter
                // position, such as during removal, so that click is dropped.
                int position = holder.getAdapterPosition();
                if (mClickListener != null && position != RecyclerView.NO_POSITION) {
                    mClickListener.onCommonClick(position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        convert(holder, mDatas.get(getIndexForPosition(position)), position);
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final SparseArray<View> mViews = new SparseArray<>();

        public ViewHolder(View itemView) {
            super(itemView);
        }

        @SuppressWarnings("unchecked")
        public <V extends View> V getView(int id) {
            View view = mViews.get(id);
            if (view == null) {
                view = itemView.findViewById(id);
                mViews.put(id, view);
            }
            return (V) view;
        }
    }
}

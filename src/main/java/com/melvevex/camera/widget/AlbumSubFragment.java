/*
 * Shows the files of one media type as a two-column grid, filled by an asynchronous MediaScanTask
 * scan. newFragment stores the type in the fragment arguments; onViewCreated reads it, starts a
 * scan, then builds the adapter over mDatas and attaches it to the RecyclerView that onCreateView
 * made. Each scan result is copied into mDatas in place. A tap opens AlbumPreviewActivity at the
 * tapped item, and onStart scans again when MediaScanTask.isRefresh() asks for it.
 */
package com.melvevex.camera.widget;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvevex.camera.AlbumPreviewActivity;
import com.melvevex.camera.MediaScanTask;
import com.melvevex.camera.R;
import com.melvevex.camera.model.AlbumItemModel;
import com.melvevex.camera.utils.Console;
import com.melvevex.camera.utils.FileUtils;
import com.melvevex.camera.widget.adapter.AlbumSubAdapter;
import com.melvevex.camera.widget.adapter.CommonAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 这个frg中的数据源来自MediaScanTask扫描的结果
 */
public class AlbumSubFragment extends Fragment implements MediaScanTask.CallBack, CommonAdapter.CommonClickListener {

    private static final String ARG_TYPE = "type"; // 当前页的类型

    /**
     * The type goes into the arguments Bundle rather than a constructor parameter, so it is
     * restored when the system recreates the fragment.
     */
    public static AlbumSubFragment newFragment(int type) {
        AlbumSubFragment fragment = new AlbumSubFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(AlbumSubFragment.ARG_TYPE, type);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Stays 0 when the fragment has no arguments, and refreshAlbum skips the scan for any value of
     * 0 or below; arguments that lack the key give 1 instead.
     */
    private int mType ;                             // 当前页的类型，对应文件的类型; 此类型用于MediaScanTask的扫描。
    private AlbumSubAdapter mAdapter;
    /**
     * Never reassigned, so it stays the same object that is handed to the adapter and to the
     * preview activity.
     */
    private List<AlbumItemModel> mDatas = new ArrayList<>();
    private RecyclerView mRecyclerView ;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRecyclerView = new RecyclerView(getContext());
        return mRecyclerView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle bundle = getArguments() ;
        if(bundle != null){
            mType = bundle.getInt(ARG_TYPE, 1);
        }

        // Starts the first scan; its result arrives later through onScanResultCallback.
        refreshAlbum();

        mRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent) {
                super.getItemOffsets(outRect, itemPosition, parent);
                // Adds album_margin above and beside each cell but not below, so the gap between
                // rows comes from the top margin of the row underneath.
                int margin = getResources().getDimensionPixelSize(R.dimen.album_margin);
                outRect.top = margin ;
                outRect.right = margin ;
                outRect.left = margin ;
            }
        });
        mAdapter = new AlbumSubAdapter(getContext(), mDatas);
        mAdapter.addCommonClickListener(this);
        mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
        mRecyclerView.setAdapter(mAdapter);
    }

    /*
      刷新列表的内容，调用此方法将会开启一个异步任务来扫描媒体库。
     */
    private void refreshAlbum(){
        if(mType > 0){
            MediaScanTask task = new MediaScanTask(getContext(), FileUtils.getMediaPath(), mType);
            task.setResultCallback(this);
            task.execute();
        }
    }

    @Override
    public void onScanResultCallback(List<AlbumItemModel> items) {
        // Clearing and refilling, rather than assigning a new list, keeps mDatas the object the
        // adapter was built with.
        mDatas.clear();
        mDatas.addAll(items);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCommonClick(int position) {
        // Turns the adapter position into an index for mDatas before opening the preview.
        int index = mAdapter.getIndexForPosition(position);
        AlbumPreviewActivity.open(getContext(), mDatas, index);
    }

    /**
     * 检测媒体库是否需要刷新，如果需要则重新刷新
     */
    @Override
    public void onStart() {
        super.onStart();
        // Only rescans when MediaScanTask reports a pending refresh; the first scan has already
        // run in onViewCreated.
        if(MediaScanTask.isRefresh()){
            Console.log("刷新媒体库");
            refreshAlbum();
        }
    }
}

/*
 * Shows a three-column grid of photos or videos, chosen by the type given to newInstance, and lets
 * the user select items to download or delete. The presenter is built in onActivityCreated with
 * this fragment as its view, and mPresenter is filled only through setPresenter. The list is
 * requested once, the first time the fragment is both visible and has a presenter, and results
 * come back through showMediaList, showMediaDownload and showMediaDelete. mDatas is the list
 * shared with the adapter, and mSelectedList holds the items ticked while edit mode is on. On
 * Amba12 cameras a ThumbnailsHelp fetches thumbnails and is started, paused and stopped around
 * visibility, transfers and previews.
 */
package com.melvevex.camera.medialib.medialist;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.melvevex.camera.MediaScanTask;
import com.melvevex.camera.R;
import com.melvevex.camera.amba.AmbaCamera;
import com.melvevex.camera.core.SJCamManager;
import com.melvevex.camera.core.SJCamera;
import com.melvevex.camera.medialib.ThumbnailsHelp;
import com.melvevex.camera.medialib.mediadetails.MediaPreActivity;
import com.melvevex.camera.model.MediaModel;
import com.melvevex.camera.utils.Console;
import com.melvevex.camera.utils.FileUtils;
import com.melvevex.camera.widget.adapter.CommonAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link MediaListFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 */
public class MediaListFragment extends Fragment implements MediaContract.View,
        CommonAdapter.CommonClickListener {

    private static final String TAG = "MediaListFragment";
    /**
     * Argument key for PHOTO_TYPE or VIDEO_TYPE; any value other than PHOTO_TYPE is treated as
     * video for the thumbnail category and for click handling.
     */
    public static final String MEDIA_TYPE = "MEDIA_TYPE";
    public static final int PHOTO_TYPE = 0;
    public static final int VIDEO_TYPE = 1;
    /**
     * ALREADY_GET limits the initial load to one request per instance; IS_VISIBLE holds the last
     * setUserVisibleHint value and gates loading and the thumbnail start.
     */
    private boolean ALREADY_GET = false, IS_VISIBLE = false;

    @Bind(R.id.swiperefreshlayout)
    SwipeRefreshLayout mSwipeRefreshLayout;

    @Bind(R.id.recyclerview)
    RecyclerView mRecyclerView;

    @Bind(R.id.empty_view)
    View mEmptyView;

    @Bind(R.id.fl_toolbar)
    View mBottomView;

    /**
     * Null until setPresenter runs, and until then initData does nothing.
     */
    private MediaContract.Presenter mPresenter;

    private OnFragmentInteractionListener mListener;

    private MediaAdapter mMediaAdapter;

    private ProgressDialog mDeleteDialog;

    private ProgressDialog mDownloadDialog;

    private AlertDialog.Builder mBuilder;

    /**
     * The same list object is passed to the adapter, so it is changed in place and the adapter is
     * then notified.
     */
    private List<MediaModel> mDatas = new ArrayList<>();

    /**
     * Items in the order they were ticked; passed as is to the presenter for download or delete,
     * and emptied by each canChoose call.
     */
    private List<MediaModel> mSelectedList = new ArrayList<>();

    private int mMediaType;

    /**
     * Camera taken when the presenter is created; isSJ8Pro derives mAmbaCamera from it on first
     * use.
     */
    private SJCamera mSjCamera;

    /**
     * Present only after a list has been shown on an Amba12 camera; set back to null in onDetach.
     */
    private ThumbnailsHelp mThumbnailsHelp;

    private AmbaCamera mAmbaCamera;

    public MediaListFragment() {
        // Required empty public constructor
    }

    /**
     * The media type goes into the arguments so that onCreate can read it back when the fragment
     * is re-created.
     */
    public static MediaListFragment newInstance(int mediaType) {
        Bundle args = new Bundle();
        args.putInt(MEDIA_TYPE, mediaType);
        MediaListFragment fragment = new MediaListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments mMediaType stays 0, which is PHOTO_TYPE.
        if (getArguments() != null) {
            mMediaType = getArguments().getInt(MEDIA_TYPE);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_media_list, container, false);
        // Fills the @Bind fields and wires the @OnClick buttons before onActivityCreated uses
        // them.
        ButterKnife.bind(this, view);
        Console.log("##################|onCreateView");
        return view;
    }

    /**
     * Swipe-to-refresh calls the presenter directly, so it reloads even after ALREADY_GET is set.
     */
    private void initEvent() {
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mPresenter.getMediaList(mMediaType);
            }
        });

        mMediaAdapter.addCommonClickListener(this);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The new presenter object is not kept here. The camera is cached for isSJ8Pro.
        new MediaPresenter(mSjCamera = SJCamManager.getCamera(), this);
        mMediaAdapter = new MediaAdapter(getActivity(), mDatas);
        // Disabling change animations keeps notifyItemChanged from cross-fading a cell on each
        // thumbnail or selection update.
        mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        ((SimpleItemAnimator)mRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        mRecyclerView.setAdapter(mMediaAdapter);

        // One builder serves every delete request; onClick replaces its positive button before
        // each show.
        mBuilder = new AlertDialog.Builder(getContext());
        mBuilder.setMessage(R.string.delete_file_tips);
        mBuilder.setNegativeButton(R.string.cancel, null);
        // Whichever of this call and setUserVisibleHint comes last with the fragment visible and a
        // presenter set performs the single load.
        initData();
        initEvent();
    }

    /**
     * May run before the views or presenter exist: initData then returns early and the loader is
     * still null, so only visibility is recorded. Example: hint true first, then
     * onActivityCreated's initData fetches.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        IS_VISIBLE = isVisibleToUser;
        initData();
        if (mThumbnailsHelp != null) {
            if (isVisibleToUser) {
                mThumbnailsHelp.start();
            } else {
                mThumbnailsHelp.pause();
            }
        }
    }

    /**
     * Needs IS_VISIBLE true, ALREADY_GET false and a presenter. The flag is set before the
     * request, so a second call while loading does nothing.
     */
    public void initData() {
        if (!IS_VISIBLE || ALREADY_GET)
            return;
        if (mPresenter != null) {
            ALREADY_GET = true;
            mPresenter.getMediaList(mMediaType);
        }
    }

    /**
     * Either way the selection is emptied; the bottom toolbar shows only in edit mode, and swipe
     * refresh is off while choosing.
     */
    public void canChoose(boolean choose) {
        mSelectedList.clear();
        mBottomView.setVisibility(choose ? View.VISIBLE : View.GONE);
        mSwipeRefreshLayout.setEnabled(!choose);
        mMediaAdapter.setEditEnable(choose);
    }

    /**
     * Both buttons act on mSelectedList and only show a toast when it is empty. Thumbnail fetching
     * is stopped before the presenter begins the transfer.
     */
    @OnClick({R.id.ib_download, R.id.ib_delete})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ib_download:
                if (mSelectedList.size() > 0) {
                    if (mThumbnailsHelp != null) {
                        mThumbnailsHelp.stop();
                    }
                    mPresenter.downloadMedia(mSelectedList);
                } else {
                    Toast.makeText(getContext(), R.string.please_select_the_file, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.ib_delete:
                if (mSelectedList.size() > 0) {
                    // The confirm listener is replaced on each click, and the delete runs only
                    // after confirmation, using the selection list as it is at that moment.
                    mBuilder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (mThumbnailsHelp != null) {
                                mThumbnailsHelp.stop();
                            }
                            mPresenter.deleteMedia(mSelectedList);
                        }
                    });
                    mBuilder.show();
                } else {
                    Toast.makeText(getContext(), R.string.please_select_the_file, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // mListener stays null if the host lacks the interface, but later callbacks call it
        // without a check, so hosts must implement it.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The presenter is released when the fragment itself is destroyed, not when its view is
        // torn down.
        if (mPresenter != null) {
            mPresenter.release();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The view fields are cleared, then the thumbnail loader is stopped and dropped.
        ButterKnife.unbind(this);
        mListener = null;
        if (mThumbnailsHelp != null) {
            mThumbnailsHelp.stop();
            mThumbnailsHelp = null;
        }
    }

    @Override
    public void setPresenter(MediaContract.Presenter presenter) {
        mPresenter = presenter;
    }

    /**
     * Thumbnail fetching stops during a reload. The spinner change is posted through the view's
     * queue so it runs on the UI thread.
     */
    @Override
    public void showLoading() {
        if (mThumbnailsHelp != null)
            mThumbnailsHelp.stop();
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(true);
            }
        });
    }

    /**
     * Skips the update if the host activity is finishing. The contents are copied into mDatas, and
     * then thumbnail loading is rebuilt for them.
     */
    @Override
    public void showMediaList(List<MediaModel> list) {
        if (getActivity() != null && getActivity().isFinishing()) {
            return;
        }
        Console.log("##################|showMediaList");
        mEmptyView.setVisibility(View.GONE);
        mDatas.clear();
        mDatas.addAll(list);
        mMediaAdapter.notifyDataSetChanged();
        ambCameraThumbnails();
    }

    /**
     * Builds a new ThumbnailsHelp for mDatas only when the current camera is an AmbaCamera
     * reporting isAmba12; otherwise the field keeps its old value. The loader starts now only if
     * the fragment is visible, and otherwise when setUserVisibleHint reports it visible.
     */
    private void ambCameraThumbnails() {
        if (isDetached())
            return;
        SJCamera sjCamera = SJCamManager.getCamera();
        if (sjCamera == null || !(sjCamera instanceof AmbaCamera)) {
            return;
        }
        AmbaCamera ambaCamera = (AmbaCamera) sjCamera;
        if (ambaCamera.isAmba12()) {
            mThumbnailsHelp = new ThumbnailsHelp(getContext(), mMediaType == PHOTO_TYPE ? ThumbnailsHelp.Category.PHOTO : ThumbnailsHelp.Category.VIDEO, new ThumbnailsHelp.ThumbCallBack() {
                @Override
                public void onThumbCallBack(MediaModel media, String localPath) {
                    // MediaModel equality picks the cell. Example: with three items where the
                    // second equals media, index 1 gets the local path and only that cell redraws.
                    // With an empty list the loader stops instead.
                    if (mDatas.size() > 0) {
                        if (mDatas.contains(media)) {
                            int index = mDatas.indexOf(media);
                            MediaModel mediaModel = mDatas.get(index);
                            mediaModel.setThumbUrl(localPath);
                            mMediaAdapter.notifyItemChanged(index);
                        }
                    } else {
                        mThumbnailsHelp.stop();
                    }
                }

                @Override
                public void onThumbFinish() {
                    // A full refresh once every queued thumbnail has been handled.
                    mMediaAdapter.notifyDataSetChanged();
                }
            });
            mThumbnailsHelp.addThumbTask(mDatas);
            if (IS_VISIBLE) {
                mThumbnailsHelp.start();
            }
        }
    }

    @Override
    public void showEmpty() {
        mEmptyView.setVisibility(View.VISIBLE);
    }

    @Override
    public void showComplete() {
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(false);
                mSwipeRefreshLayout.setEnabled(true);
            }
        });
    }

    /**
     * Called repeatedly during a download, and the dialog is created once and reused. A non-empty
     * uri is passed to the media scanner. On finish the dialog closes, edit mode ends and the grid
     * is refreshed.
     */
    @Override
    public void showMediaDownload(String fileName, int progress, String uri, boolean finish) {
        if (getActivity() != null && getActivity().isFinishing()) {
            return;
        }
        if (mDownloadDialog == null) {
            mDownloadDialog = new ProgressDialog(getContext());
            mDownloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mDownloadDialog.setCancelable(false);
        }
        // The cancel listener is set again on each progress call.
        mDownloadDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getContext().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mPresenter.cancelDownload();
                    }
                });
        if (!TextUtils.isEmpty(uri)) {
            MediaScannerConnection.scanFile(getContext(), new String[]{uri}, null, null);
            MediaScanTask.refresh();
        }
        if (!TextUtils.isEmpty(fileName)) {
            mDownloadDialog.setMessage(getString(R.string.downloading) + fileName);
        }
        // setMax is never called here, so progress is read against the dialog's default maximum.
        mDownloadDialog.setProgress(progress);
        if (!mDownloadDialog.isShowing()) {
            mDownloadDialog.show();
        }
        // Sent on every progress update; on the final call false follows right after.
        mListener.onDownloadStatusChange(true); //开始下载
        if (finish) {
            mListener.onDownloadStatusChange(false); // 下载完成
            mDownloadDialog.dismiss();
            canChoose(false);
            // canChoose has just emptied mSelectedList, so this reports zero with hasOperation
            // true.
            mListener.onSelectedChange(mSelectedList.size(), true);
            // Each item in the whole list, not only the selection, is marked downloaded when its
            // local file exists.
            for (MediaModel mediaModel : mDatas) {
                if (FileUtils.isFileExist(mediaModel.getLocalPath())) {
                    mediaModel.setDownloaded(true);
                }
            }
            mMediaAdapter.notifyDataSetChanged();
            goOnThumb();
        }
    }

    /**
     * The update runs through runOnUiThread. Each call removes one deleted item and shows its name
     * and progress. On the final call the dialog closes, the empty view appears if nothing is
     * left, edit mode ends, and the loader is given the remaining items.
     */
    @Override
    public void showMediaDelete(final MediaModel media, final String deleteName, final int progress, final boolean finish) {
        if (getActivity() != null && getActivity().isFinishing()) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mDeleteDialog == null) {
                    mDeleteDialog = new ProgressDialog(getContext());
                    mDeleteDialog.setCancelable(false);
                }
                // remove depends on MediaModel equality; an item not in the list leaves it
                // unchanged.
                mDatas.remove(media);
                mMediaAdapter.notifyDataSetChanged();
                mDeleteDialog.setMessage(getString(R.string.deleting_files) + deleteName);
                mDeleteDialog.setProgress(progress);
                if (!mDeleteDialog.isShowing()) {
                    mDeleteDialog.show();
                }
                if (finish) {
                    mDeleteDialog.dismiss();
                    if (mDatas.isEmpty()) {
                        mEmptyView.setVisibility(View.VISIBLE);
                    }
                    canChoose(false);
                    mListener.onSelectedChange(mSelectedList.size(), true);
                    if (mThumbnailsHelp != null) {
                        // The remaining items are queued again and fetching restarts whether or
                        // not the fragment is visible.
                        mThumbnailsHelp.addThumbTask(mDatas);
                        mThumbnailsHelp.start();
                    }
                }
            }
        });

    }

    @Override
    public void showErrorTips() {

    }

    /**
     * True only while the fragment is added to an activity.
     */
    @Override
    public boolean isActive() {
        return isAdded();
    }

    /**
     * The adapter maps its position to an index in mDatas: the adapter is notified with position
     * and the list is read with clickPos. In edit mode a tap toggles selection and keeps
     * mSelectedList in step. Otherwise photos open the preview with the whole list, and videos
     * open only when already downloaded.
     */
    @Override
    public void onCommonClick(int position) {
        int clickPos = mMediaAdapter.getIndexForPosition(position);
        final MediaModel item = mDatas.get(clickPos);
        if (mMediaAdapter.isEditEnable()) {
            item.setSelected(!item.isSelected());
            mMediaAdapter.notifyItemChanged(position);
            if (item.isSelected()) {
                mSelectedList.add(item);
            } else {
                mSelectedList.remove(item);
            }
            mListener.onSelectedChange(mSelectedList.size(), false);
        } else {
            if (mMediaType == PHOTO_TYPE) {
                stopThumb();
                // Thumbnails are stopped only on SJ8 Pro, and goOnThumb restarts them when the
                // preview returns deletions.
                mPresenter.gotoPre(getContext(), this, mDatas, clickPos);
            } else {
                if (item.isDownloaded()) {
                    mPresenter.openVideo(getActivity(), item.getLocalPath());
                } else {
                    Toast.makeText(getContext(), R.string.not_downloaded_tips, Toast.LENGTH_SHORT).show();
                }
            }
            // Sent even when an undownloaded video only shows a toast.
            mListener.onPreviewChange(true);
        }
    }


    public interface OnFragmentInteractionListener {
        /**
         * hasOperation is true after a finished download or delete and false for a plain tap.
         */
        void onSelectedChange(int selectedCount, boolean hasOperation);

        void onPreviewChange(boolean previewing);

        void onDownloadStatusChange(boolean isDownloading);
    }

    /**
     * Any result ends the preview state. With request and result code 1 and data present, the
     * media deleted in the preview are removed from the list and thumbnails restart on SJ8 Pro.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mListener.onPreviewChange(false);
        if (requestCode == 1 && resultCode == 1 && data != null) {
            List<MediaModel> mediaModels = data.getParcelableArrayListExtra(MediaPreActivity.EXTRA_DELETE);
            for (MediaModel media : mediaModels) {
                mDatas.remove(media);
            }

            mMediaAdapter.notifyDataSetChanged();
            if (mDatas.size() == 0) {
                mEmptyView.setVisibility(View.VISIBLE);
            }
            goOnThumb();
        }
    }

    /*监听相机连接状态，如果断开了就停止下载或删除*/
    public void disconnectFormCamera() {
        // A showing dialog signals that its operation is running, so only that operation is
        // cancelled.
        if (mDownloadDialog != null && mDownloadDialog.isShowing()) {
            mPresenter.cancelDownload();
        }
        if (mDeleteDialog != null && mDeleteDialog.isShowing()) {
            mPresenter.cancelDelete();
        }

    }

    /*SJ8 pro：停止并重新获取缩略图*/
    public void goOnThumb() {
        // On other cameras this does nothing; on SJ8 Pro the loader is rebuilt for the current
        // mDatas.
        if (isSJ8Pro()) {
            stopThumb();
            ambCameraThumbnails();
        }
    }

    /**
     * Unlike the other stop calls, this one acts only on SJ8 Pro.
     */
    private void stopThumb() {
        if (isSJ8Pro() && mThumbnailsHelp != null) {
            mThumbnailsHelp.stop();
        }
    }

    /**
     * The cast is cached once it succeeds; if mSjCamera is not an AmbaCamera the result is false
     * and the check repeats on each call.
     */
    private boolean isSJ8Pro() {
        if (mAmbaCamera == null) {
            if (mSjCamera instanceof AmbaCamera)
                mAmbaCamera = (AmbaCamera) mSjCamera;
        }
        return mAmbaCamera != null && mAmbaCamera.isSJ8Pro();
    }
}

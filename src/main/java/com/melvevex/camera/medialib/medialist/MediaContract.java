/*
 * Pairs a view and a presenter for the camera media list. The view is told about loading, the list
 * or its emptiness, download and delete progress, and errors. The presenter lists files by type,
 * downloads, deletes, cancels either job, opens a video and goes to the preview. isActive lets the
 * presenter ask whether the view is still there.
 */
package com.melvevex.camera.medialib.medialist;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import com.melvevex.camera.BasePresenter;
import com.melvevex.camera.BaseView;
import com.melvevex.camera.model.MediaModel;

import java.util.List;

/**
 * The camera media list: what MediaListFragment shows and what MediaPresenter does.
 */
public interface MediaContract {

    interface View extends BaseView<Presenter> {
        void showLoading();

        void showMediaList(List<MediaModel> list);

        void showEmpty();

        void showComplete();

        void showMediaDownload(String fileName, int progress, String uri, boolean finish);

        void showMediaDelete(MediaModel media, String deleteName, int progress, boolean finish);

        void showErrorTips();

        boolean isActive();
    }

    interface Presenter extends BasePresenter {
        void release();

        void getMediaList(int type);

        void downloadMedia(List<MediaModel> sourceList);

        void cancelDownload();

        void deleteMedia(List<MediaModel> deleteList);

        void cancelDelete();

        void openVideo(Context context, String videoPath);

        void gotoPre(@NonNull Context context, @NonNull Fragment fragment, @NonNull List<MediaModel> mediaList, int index);
    }
}

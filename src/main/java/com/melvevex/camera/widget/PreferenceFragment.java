/*
 * A settings screen that shows the app version, the SD card's free space and the camera's firmware
 * version, and offers to clear Glide's disk cache. The two rows are found in onCreateView and the
 * other views are bound by Butter Knife in onViewCreated. All values are refilled in onResume, so
 * they update each time the screen comes back. Clearing the cache first asks for confirmation,
 * then runs on a background thread and posts a toast back to the main thread.
 */
package com.melvevex.camera.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.melvevex.camera.App;
import com.melvevex.camera.R;
import com.melvevex.camera.core.SJCamera;
import com.melvevex.camera.utils.SJCamTools;
import com.melvevex.camera.utils.ToastUtils;

public class PreferenceFragment extends Fragment {
    @Bind(R.id.tv_version)
    TextView mTvVersion;
    @Bind(R.id.sub_use)
    PreferenceSubWidget mSubUse;
    private SJCamera mCamera;

    private PreferenceSubWidget sub_dvversion;
    private PreferenceSubWidget sub_sddisk;
    /**
     * Shown with an MB suffix after being truncated to a whole number.
     */
    private float mSDCardFreeSpace;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frg_preference, container, false);
        sub_sddisk = (PreferenceSubWidget) rootView.findViewById(R.id.sub_sddisk);
        sub_dvversion = (PreferenceSubWidget) rootView.findViewById(R.id.sub_dvversion);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // 更新版本
        final String apkVersion = SJCamTools.getAPPVersion(getContext());
        String version = getString(R.string.version) + ":" + apkVersion;
        mTvVersion.setText(version);
        mSDCardFreeSpace = App.getApp().getSDCardFreeSpaceNum();
        // Only a positive value is shown; 0 or less leaves the row's description as it was.
        if (mSDCardFreeSpace > 0) {
            // The cast truncates, so 1234.9 is shown as "1234 MB".
            sub_sddisk.setDesc((int) mSDCardFreeSpace + " MB");
        }
        String firmwareVersion = App.getApp().getFirmwareVersion();
        Log.d("123->", "fireversion: " +firmwareVersion);
        // A null version leaves the row unchanged.
        if (firmwareVersion != null){
            // When "Ver:" is present, only the text after the last colon is kept: "Ver:1.2" shows
            // "1.2", and "Ver:1.2:3" shows "3".
            if (firmwareVersion.lastIndexOf("Ver:") !=-1){
                firmwareVersion = firmwareVersion.substring(firmwareVersion.lastIndexOf(":")+1);
                sub_dvversion.setDesc(firmwareVersion);
            }else{
                sub_dvversion.setDesc(firmwareVersion);
            }
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView and before onResume, so mTvVersion is bound by the time onResume
        // sets its text.
        ButterKnife.bind(this, view);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.unbind(this);
    }

    @OnClick(R.id.sub_use)
    public void onViewClicked(View view) {
        switch (view.getId()) {
            // Only the clear-cache row is handled.
            case R.id.sub_use:
                clearCache();
                break;
        }
    }

    /*
      清除app缓存
     */
    private void clearCache() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(getString(R.string.clean_cache_tips));
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Glide's disk cache must be cleared off the main thread. The toast is posted back
                // to the main thread with the application context, as the screen may be gone by then.
                final Context context = getContext().getApplicationContext();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Glide.get(context).clearDiskCache();
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.show(context, R.string.success_clean_cache);
                            }
                        });
                    }
                }).start();
            }
        });
        // Cancel only closes the dialog.
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }
}

/*
 * Connects to the camera when the connect button is tapped. It first checks that the phone is on
 * the camera's Wi-Fi and otherwise offers the system Wi-Fi settings; then it initializes
 * SJCamManager and, if a camera is available, shows a progress dialog while SJCamera.connection
 * runs with this fragment as the callback. Success stores the camera model, opens the control
 * activity and sends an analytics event, while failure shows a toast. Both outcomes dismiss the
 * progress dialog.
 */
package com.melvevex.camera.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.melvevex.camera.App;
import com.melvevex.camera.R;
import com.melvevex.camera.core.CameraInfoModel;
import com.melvevex.camera.core.SJCamManager;
import com.melvevex.camera.core.SJCamera;
import com.melvevex.camera.core.callback.OnConnectionCameraListener;
import com.melvevex.camera.utils.Console;
import com.melvevex.camera.utils.ToastUtils;
import com.melvevex.camera.utils.UMEvent;

import java.util.Locale;

public class ConnectFragment extends Fragment implements View.OnClickListener, OnConnectionCameraListener {
    
    /**
     * Made on the first tap and reused on later taps; onDestroyView also dismisses it so it does
     * not outlive the view.
     */
    private ProgressDialog mProgressDialog;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frg_connect, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Paired with ButterKnife.unbind in onDestroyView.
        ButterKnife.bind(this, view);
        view.findViewById(R.id.btn_connrction).setOnClickListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.unbind(this);
        if (mProgressDialog != null) mProgressDialog.dismiss();
    }

    @Override
    public void onClick(View v) {
        Log.d("123", "language="+ Locale.getDefault().getLanguage());
        if(mProgressDialog == null){
            mProgressDialog = new ProgressDialog(requireContext());
            // Not cancelable, so it stays until a connection callback or onDestroyView dismisses
            // it.
            mProgressDialog.setCancelable(false);
        }

        //判断是否已经连接上相机
        if(!SJCamera.isConnectionCamWifi(requireContext())){
            // Returns before SJCamManager is touched, so no progress dialog appears.
            onNotConnectionToCameraWifi();
            return;
        }

        // initCamera must run before hasCamera and getCamera; if no camera is found, only a toast
        // is shown.
        SJCamManager.initCamera(requireContext());
        if(!SJCamManager.hasCamera()){
            ToastUtils.show(requireContext(), "Oh...");
            return;
        }

        // Shown before connection starts so that it covers the whole asynchronous attempt.
        mProgressDialog.show();
        SJCamManager.getCamera().connection(requireContext(), this);
    }

    public void onNotConnectionToCameraWifi(){
        new AlertDialog.Builder(requireContext())
                .setMessage(R.string.check_wifi)
                .setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the system Wi-Fi settings so the user can join the camera's
                        // network.
                        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                        startActivity(intent);
                    }
                })
                .setNegativeButton(getString(R.string.dialog_cancel), null)
                .show();
    }

    /**
     * A callback may arrive after the fragment is detached, e.g. when the screen was rotated; it
     * then goes on with the application context.
     */
    @Override
    public void onConnectionToCameraSuccess(CameraInfoModel model) {
        Console.log("相机型号：" + model.getCameraModel());
        // requireContext throws when the fragment is not attached, hence the isAdded check before
        // using it.
        Context context = isAdded() ? requireContext() : App.getApp();
        SJCamera.setUseCameraModel(context, model.getCameraModel());
        SJCamManager.jumpToControlActivity(context);
        // 统计 - 连接相机成功
        UMEvent.eventConnCameraSuccess(context, model.getCameraModel());
        // Dismissed only after the model is stored and the next screen is opened.
        if (mProgressDialog != null) mProgressDialog.dismiss();
    }

    @Override
    public void onCannectionToCameraError() {
        // Uses the same attached-or-application-context choice as the success path.
        ToastUtils.show(isAdded() ? requireContext() : App.getApp(), R.string.conn_cam_fail);
        if (mProgressDialog != null) mProgressDialog.dismiss();
    }
}

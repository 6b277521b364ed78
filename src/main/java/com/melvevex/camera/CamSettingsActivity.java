/*
 * Builds one row per setting item of the current camera and turns a row click into a camera call.
 * onCreate leaves at once when SJCamManager has no camera, then hands each item to showItem for
 * its look and to onItemClick for its action. List and toggle choices go through send, which
 * writes the accepted command into the item's paramValue and redraws the row with showItem, so the
 * item object holds the row's only state. Format and reset ask for confirmation first, and Wi-Fi
 * values come from a dialog and are reported through toast.
 */
package com.melvevex.camera;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.widget.LinearLayout;

import com.melvevex.camera.core.SJCamManager;
import com.melvevex.camera.core.SJCamResponse;
import com.melvevex.camera.core.SJCamera;
import com.melvevex.camera.core.SJCameraSettingItem;
import com.melvevex.camera.core.SJCameraSettingItem.Type;
import com.melvevex.camera.core.callback.SJCamResponseListener;
import com.melvevex.camera.utils.ToastUtils;
import com.melvevex.camera.widget.CamSettingItemWidget;
import com.melvevex.camera.widget.CamWifiSettingDialog;

import java.util.List;

/**
 * The connected camera's setting items, one CamSettingItemWidget row each. Lists open a choice of
 * values, toggles switch, and Wi-Fi, format and reset run their camera commands. A reset's event 18
 * takes the control screen back to the connection screen; this screen closes on the reply.
 */
public class CamSettingsActivity extends AppCompatActivity {
    private SJCamera mCamera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cam_settings);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.cam_settings);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> finish());
        // Without a connected camera there is nothing to list; finish alone does not stop
        // onCreate, so the return keeps the code below from reading a missing camera.
        if (!SJCamManager.hasCamera()) {
            finish();
            return;
        }
        mCamera = SJCamManager.getCamera();
        LinearLayout rows = (LinearLayout) findViewById(R.id.ll_settings);
        List<SJCameraSettingItem> items = mCamera.getCameraParams();
        // A null list leaves the screen open but empty.
        if (items == null) return;
        for (final SJCameraSettingItem item : items) {
            final CamSettingItemWidget row = new CamSettingItemWidget(this);
            showItem(row, item);
            // Each lambda captures its own row and item, so a click changes only that row.
            row.setOnClickListener(v -> onItemClick(row, item));
            rows.addView(row);
        }
    }

    private void showItem(CamSettingItemWidget row, SJCameraSettingItem item) {
        row.setTitle(item.title);
        // An item with a list shows the display text of its selected entry; an item without one
        // shows its raw paramValue.
        String value = item.list == null ? item.paramValue : item.getDefaultDisplayValue();
        row.setDesc(value == null ? "" : value);
        switch (item.type) {
            case Type.TOGGLE:
                row.setShowStyle(CamSettingItemWidget.SHOW_STYLE_SWITCH);
                // The switch follows paramValue, which send changes only after the camera accepts.
                row.setChecked(isOn(item));
                break;
            case Type.EX_DATA:
                row.setShowStyle(CamSettingItemWidget.SHOW_STYLE_EX_DATA);
                break;
            case Type.WIFISETTING:
                // The Wi-Fi row clears the value set above and shows only the more arrow.
                row.setDesc("");
                row.setShowStyle(CamSettingItemWidget.SHOW_STYLE_MORE);
                break;
            case Type.FORMATSDCARD:
            case Type.RESET:
            case Type.TITLE:
            case Type.CATEGORY:
                // These get no arrow: format and reset run a command after a confirm, and title
                // and category rows ignore clicks.
                row.setShowStyle(CamSettingItemWidget.SHOW_STYLE_NORMAL);
                break;
            default:
                // Any other type, list items included, opens a choice dialog on click, hence the
                // more arrow.
                row.setShowStyle(CamSettingItemWidget.SHOW_STYLE_MORE);
        }
    }

    private void onItemClick(final CamSettingItemWidget row, final SJCameraSettingItem item) {
        switch (item.type) {
            case Type.TOGGLE:
                // Sends the opposite of the current state; showItem in the reply sets the switch
                // from paramValue again, so it ends up on only if the camera accepted.
                send(row, item, toggleCommand(item, !isOn(item)));
                break;
            case Type.WIFISETTING:
                CamWifiSettingDialog dialog = new CamWifiSettingDialog(this);
                dialog.setOnInputValueListener((name, password) ->
                        mCamera.setCameraWifi(name, password, toast(R.string.wifi_saved)));
                dialog.show();
                break;
            case Type.FORMATSDCARD:
                // Formatting runs only after the user confirms, and its outcome is shown only as a
                // toast.
                confirm(R.string.format_tips, () -> mCamera.formatCameraSDCard(toast(R.string.format_success)));
                break;
            case Type.RESET:
                confirm(R.string.reset_tips, () -> mCamera.reSetCamera(new SJCamResponseListener<SJCamResponse>() {
                    @Override
                    public void onResponseSuccess(SJCamResponse response) {
                        // Only an accepted reset closes the screen; a refusal or no answer leaves
                        // it open with a failure toast.
                        if (response.isSuccess()) finish();
                        else ToastUtils.show(CamSettingsActivity.this, R.string.setting_failed);
                    }

                    @Override
                    public void onResponseError() {
                        ToastUtils.show(CamSettingsActivity.this, R.string.setting_failed);
                    }
                }));
                break;
            case Type.EX_DATA:
            case Type.TITLE:
            case Type.CATEGORY:
                // Extra-data, title and category rows do nothing when clicked.
                break;
            default:
                // A list-style item without a list has no choices to offer, so the click does
                // nothing.
                if (item.list == null) return;
                String[] values = new String[item.list.size()];
                for (int i = 0; i < values.length; i++) {
                    SJCameraSettingItem.Items value = item.list.get(i);
                    // An entry whose displayValue is null is listed by its value.
                    values[i] = value.displayValue != null ? value.displayValue : value.value;
                }
                new AlertDialog.Builder(this).setTitle(item.title)
                        .setSingleChoiceItems(values, item.getDefaultId(), (d, which) -> {
                            d.dismiss();
                            // The dialog closes before the command goes out; the row changes only
                            // when the reply arrives.
                            send(row, item, item.list.get(which).command);
                        }).show();
        }
    }

    /** Sends the new value; the row shows it once the camera accepts, and stays as it was otherwise. */
    private void send(final CamSettingItemWidget row, final SJCameraSettingItem item, final String command) {
        mCamera.setting(item.cmd, command, new SJCamResponseListener<SJCamResponse>() {
            @Override
            public void onResponseSuccess(SJCamResponse response) {
                // paramValue takes the command that was sent, not anything from the reply; that is
                // what showItem and isOn read next, and the row is redrawn in both outcomes so it
                // matches paramValue again.
                if (response.isSuccess()) item.paramValue = command;
                else ToastUtils.show(CamSettingsActivity.this, R.string.setting_failed);
                showItem(row, item);
            }

            @Override
            public void onResponseError() {
                ToastUtils.show(CamSettingsActivity.this, R.string.setting_failed);
                showItem(row, item);
            }
        });
    }

    /** A toggle's off and on commands are its first and second list entries ("0" and "1" without a list). */
    private static String toggleCommand(SJCameraSettingItem item, boolean on) {
        // With two or more entries, on picks list.get(1).command and off list.get(0).command, and
        // later entries are never used; a one-entry list is treated like no list.
        if (item.list != null && item.list.size() > 1) return item.list.get(on ? 1 : 0).command;
        return on ? "1" : "0";
    }

    private static boolean isOn(SJCameraSettingItem item) {
        // On means paramValue equals the on command; any other value, null included, counts as
        // off.
        return TextUtils.equals(item.paramValue, toggleCommand(item, true));
    }

    /**
     * Cancel only closes the dialog; only OK runs action, on the main thread.
     */
    private void confirm(int message, final Runnable action) {
        new AlertDialog.Builder(this).setMessage(message)
                .setNegativeButton(R.string.dialog_cancel, null)
                .setPositiveButton(R.string.dialog_ok, (DialogInterface d, int which) -> action.run())
                .show();
    }

    /**
     * A listener that shows done when the camera accepts, and setting_failed otherwise, on the main
     * thread (setCameraWifi answers from the camera's worker thread).
     */
    private SJCamResponseListener<SJCamResponse> toast(final int done) {
        return new SJCamResponseListener<SJCamResponse>() {
            @Override
            public void onResponseSuccess(SJCamResponse response) {
                // The text is chosen on the calling thread; only the toast itself is posted to the
                // main thread.
                final int text = response.isSuccess() ? done : R.string.setting_failed;
                runOnUiThread(() -> ToastUtils.show(CamSettingsActivity.this, text));
            }

            @Override
            public void onResponseError() {
                runOnUiThread(() -> ToastUtils.show(CamSettingsActivity.this, R.string.setting_failed));
            }
        };
    }
}

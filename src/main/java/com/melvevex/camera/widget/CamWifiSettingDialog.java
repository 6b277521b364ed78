/*
 * An AlertDialog builder that asks for a camera Wi-Fi name and password and passes them on only
 * when both pass the checks. show replaces the standard button flow: once the dialog is shown, the
 * OK button gets its own click handler, which runs onClickPositive instead of closing at once.
 * That method puts an inline error on the first field that fails, or calls the listener and then
 * dismisses the dialog.
 */
package com.melvevex.camera.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;

import com.melvevex.camera.R;

public class CamWifiSettingDialog extends AlertDialog.Builder {

    private final TextInputLayout mNameInput;
    private final TextInputLayout mPasswordInput;
    private OnInputValueListener mListener ;

    public CamWifiSettingDialog(@NonNull Context context) {
        super(context);
        View contentView = View.inflate(context, R.layout.dialog_set_cam_wifi, null);
        setView(contentView);
        mNameInput = (TextInputLayout) contentView.findViewById(R.id.til_name);
        mPasswordInput = (TextInputLayout) contentView.findViewById(R.id.til_password);
        // Back presses and touches outside do not close it; only Cancel or a valid OK does.
        setCancelable(false);
        setNegativeButton(R.string.dialog_cancel, null);
        // Left null here because a listener set on the builder would close the dialog on every
        // click; the real handler is attached in show.
        setPositiveButton(R.string.dialog_ok, null);
    }

    @Override
    public AlertDialog show(){
        final AlertDialog dialog = create();
        // The OK button is fetched in the show listener because the dialog has built its buttons
        // by then.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onClickPositive(dialog);
                    }
                });
            }
        });
        dialog.show();
        return dialog ;
    }

    private void onClickPositive(AlertDialog dialog) {
        // Each TextInputLayout must hold an EditText, or getEditText returns null.
        String name = mNameInput.getEditText().getText().toString();
        String password = mPasswordInput.getEditText().getText().toString();
        // The name must be 1 to 32 characters; a 33-character name gets the wrong-format error,
        // and the password is not checked.
        if(TextUtils.isEmpty(name)){
            mNameInput.setError(getContext().getString(R.string.camcore_wifi_tip_name_is_required));
            return ;
        } else if (name.length() > 32){
            mNameInput.setError(getContext().getString(R.string.camcore_wifi_tip_wrong_format));
            return ;
        } else{
            // Clears an error left from an earlier attempt once the name passes.
            mNameInput.setErrorEnabled(false);
        }

        // The password must be 8 to 26 characters: 7 characters gets the length error, 27 gets the
        // wrong-format error.
        if(TextUtils.isEmpty(password)){
            mPasswordInput.setError(getContext().getString(R.string.camcore_wifi_tip_password_is_required));
            return ;
        } else if (password.length() < 8){
            mPasswordInput.setError(getContext().getString(R.string.camcore_wifi_password_length_wrong));
            return;
        } else if (password.length() > 26){
            mPasswordInput.setError(getContext().getString(R.string.camcore_wifi_tip_wrong_format));
            return;
        }else{
            mPasswordInput.setErrorEnabled(false);
        }

        // The listener is optional; the dialog still closes when none is set.
        if(mListener != null){
            mListener.onInputValue(name, password);
        }

        dialog.dismiss();
    }

    public void setOnInputValueListener(OnInputValueListener listener) {
        mListener = listener;
    }

    public interface OnInputValueListener{

        void onInputValue(String name, String password);

    }
}

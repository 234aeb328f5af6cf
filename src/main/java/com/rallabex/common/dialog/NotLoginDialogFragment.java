/*
 * Dialog asking a signed-out user to sign in: cancel only dismisses it, while confirm calls
 * forwardLogin(), which first lets an optional ActionListener act and then starts LoginActivity
 * from the host activity.
 */
package com.rallabex.common.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.rallabex.common.R;
import com.rallabex.common.activity.LoginActivity;

/**
 * 未登录提示：确认后先通知 ActionListener，再去登录
 */
public class NotLoginDialogFragment extends DialogFragment {

    /**
     * Only setActionListener() sets this, so a dialog the system recreates on its own has no
     * listener.
     */
    private ActionListener mActionListener;

    public interface ActionListener {
        void beforeForwardLogin();
    }

    public void setActionListener(ActionListener actionListener) {
        mActionListener = actionListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.login_tip)
                .setNegativeButton(R.string.login_cancel, null)
                .setPositiveButton(R.string.login_confirm, (dialog, which) -> forwardLogin())
                .create();
    }

    private void forwardLogin() {
        Context context = getActivity();
        // Without a listener, confirming still goes straight to sign-in.
        if (mActionListener != null) {
            mActionListener.beforeForwardLogin();
        }
        // The host activity is the context, so the dialog must still be attached when confirm is
        // pressed.
        context.startActivity(new Intent(context, LoginActivity.class));
    }
}

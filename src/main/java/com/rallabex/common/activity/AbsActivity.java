/*
 * Base for the app's screens: onCreate() stores the activity as mContext, sets the subclass's
 * layout and only then calls main(), so main() always finds its views in place. checkLogin() reads
 * the uid from the private "user" preferences, and showNotLoginDialog() adds the dialog under a
 * fixed tag that callers can look up.
 */
package com.rallabex.common.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.rallabex.common.dialog.NotLoginDialogFragment;

/**
 * 页面基类：设置布局，然后调用 main()
 */
public abstract class AbsActivity extends FragmentActivity {

    /**
     * 登录在本代码之外：已登录即此处存有用户 id
     */
    public static final String SP_USER = "user";
    public static final String KEY_UID = "uid";

    protected Context mContext;

    protected abstract int getLayoutId();

    protected abstract void main();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(getLayoutId());
        main();
    }

    /**
     * 已登录返回 true；未登录时弹出未登录对话框并返回 false
     */
    public boolean checkLogin() {
        // A missing key returns null, and TextUtils.isEmpty treats null and an empty uid alike as
        // signed out.
        if (!TextUtils.isEmpty(getSharedPreferences(SP_USER, MODE_PRIVATE).getString(KEY_UID, null))) {
            return true;
        }
        showNotLoginDialog();
        return false;
    }

    public void showNotLoginDialog() {
        new NotLoginDialogFragment().show(getSupportFragmentManager(), "NotLoginDialogFragment");
    }
}

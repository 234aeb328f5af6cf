/*
 * Entry point to the training results list: forward() starts it from the given context, with the
 * topic's learnId as its only extra.
 */
package com.rallabex.main.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * 培训结果列表页。The screen itself belongs to the rest of the app, outside this code: here it is only
 * declared, with the forward() that its callers use.
 */
public class LiveRecordListActivity extends Activity {

    public static void forward(Context context, String learnId) {
        Intent intent = new Intent(context, LiveRecordListActivity.class);
        intent.putExtra("learnId", learnId);
        context.startActivity(intent);
    }
}

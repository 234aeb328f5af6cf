/*
 * Entry point to the script editor: forward() starts it with the topic's learnId, its title and
 * the taskId as string extras, read back under those names.
 */
package com.rallabex.main.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * 写脚本页。The screen itself belongs to the rest of the app, outside this code: here it is only
 * declared, with the forward() that its callers use.
 */
public class ScriptEditActivity extends Activity {

    public static void forward(Context context, String learnId, String title, String taskId) {
        Intent intent = new Intent(context, ScriptEditActivity.class);
        intent.putExtra("learnId", learnId);
        intent.putExtra("title", title);
        intent.putExtra("taskId", taskId);
        context.startActivity(intent);
    }
}

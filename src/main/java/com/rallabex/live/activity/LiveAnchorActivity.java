/*
 * Entry point to the anchor live screen: forward() puts every setting into a named Intent extra
 * and starts the activity from the given context.
 */
package com.rallabex.live.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.rallabex.live.bean.LiveConfigBean;

/**
 * 主播直播页。The screen itself belongs to the rest of the app, outside this code: here it is only
 * declared, with the forward() that its callers use.
 */
public class LiveAnchorActivity extends Activity {

    /**
     * The extra names are the keys the screen reads back. classId is an Integer, so it is stored
     * as a Serializable and may be null. configBean also travels as a Serializable.
     */
    public static void forward(Context context, int liveSdk, LiveConfigBean configBean, int isShop,
                               boolean audioOnly, String banTitle, String learnId, Integer classId,
                               String className, String subjectTitle) {
        Intent intent = new Intent(context, LiveAnchorActivity.class);
        intent.putExtra("liveSdk", liveSdk);
        intent.putExtra("liveConfig", configBean);
        intent.putExtra("isShop", isShop);
        intent.putExtra("audioOnly", audioOnly);
        intent.putExtra("banTitle", banTitle);
        intent.putExtra("learnId", learnId);
        intent.putExtra("classId", classId);
        intent.putExtra("className", className);
        intent.putExtra("subjectTitle", subjectTitle);
        context.startActivity(intent);
    }
}

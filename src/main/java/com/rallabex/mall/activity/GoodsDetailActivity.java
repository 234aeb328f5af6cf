/*
 * Entry point to the goods detail screen: forward() starts it with the goods id, whether it was
 * opened from a shop, and a type, each as a named Intent extra.
 */
package com.rallabex.mall.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * 商品详情页。The screen itself belongs to the rest of the app, outside this code: here it is only
 * declared, with the forward() that its callers use.
 */
public class GoodsDetailActivity extends Activity {

    public static void forward(Context context, String goodsId, boolean fromShop, int type) {
        Intent intent = new Intent(context, GoodsDetailActivity.class);
        intent.putExtra("goodsId", goodsId);
        intent.putExtra("fromShop", fromShop);
        intent.putExtra("type", type);
        context.startActivity(intent);
    }
}

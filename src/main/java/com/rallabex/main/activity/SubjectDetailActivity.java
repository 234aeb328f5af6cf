/*
 * Shows one training subject's details, fetched by learn id, and lets the user write a script,
 * start a live training session or view results. main reads the intent extras, binds views,
 * registers with EventBus and requests the subject. The success callback fills the text, stores
 * the class, type and status fields, and decides which action buttons appear. Starting training
 * requests permissions, fetches the live SDK config and opens the anchor screen with the stored
 * subject data. A SubjectEvent reloads the same subject, and the EventBus registration is dropped
 * in onDestroy.
 */
package com.rallabex.main.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.rallabex.common.activity.AbsActivity;
import com.rallabex.common.dialog.NotLoginDialogFragment;
import com.rallabex.common.event.SubjectEvent;
import com.rallabex.common.http.HttpCallback;
import com.rallabex.common.interfaces.OnItemClickListener;
import com.rallabex.common.interfaces.PermissionCallback;
import com.rallabex.common.utils.PermissionUtil;
import com.rallabex.common.utils.StringUtil;
import com.rallabex.live.activity.LiveAnchorActivity;
import com.rallabex.live.bean.LiveConfigBean;
import com.rallabex.live.http.LiveHttpUtil;
import com.rallabex.main.R;
import com.rallabex.main.adapter.MainMallSimpleAdapter;
import com.rallabex.main.http.SubjectHttpUtil;
import com.rallabex.main.utils.DateUtils;
import com.rallabex.mall.activity.GoodsDetailActivity;
import com.rallabex.mall.bean.GoodsSimpleBean;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 云播培训-课题详情
 */
public class SubjectDetailActivity extends AbsActivity implements View.OnClickListener, OnItemClickListener<GoodsSimpleBean> {

    private TextView mTvTitle;
    private TextView mTvDesc;
    private TextView mTvTime;
    private TextView mTvTarget;
    private TextView mTvContent;
    private TextView mTvLiveScript;
    private TextView mTvLanguage;
    private TextView mTvGoods;
    private TextView mTvCoursevare;
    private TextView mTvStatus;
    private TextView mTvClass;
    private TextView mTvWriteScript;
    private TextView mTvStart;
    private TextView mTvResult;

    private RecyclerView mRecyclerView;
    private MainMallSimpleAdapter mAdapter;
    /**
     * Learn id from the intent, used to fetch the details and passed on to the script, live and
     * record screens.
     */
    private String mLearnId;
    private String mTitle;

    /**
     * Nullable Integer because getInteger returns null when the response has no class_id; it also
     * stays null until the first load succeeds.
     */
    private Integer mClassId;
    private String mClassName;

    private String mTaskId;
    /**
     * mType and mTaskStatus stay 0 until getSubjectInfo succeeds, so any click handled before then
     * sees status 0.
     */
    private int mType;
    private int mTaskStatus;

    /**
     * 跳转到课题详情页面
     */
    public static void forward(Context context, String learnId, String taskId) {
        // These extra keys must match the ones read back in main.
        Intent intent = new Intent(context, SubjectDetailActivity.class);
        intent.putExtra("learnId", learnId);
        intent.putExtra("task_id", taskId);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_subject_detail;
    }

    @Override
    protected void main() {
        Intent intent = getIntent();
        mLearnId = intent.getStringExtra("learnId");
        mTaskId = intent.getStringExtra("task_id");

        // Registered here and unregistered in onDestroy so that onSubjectEvent can reload the page
        // while it exists.
        EventBus.getDefault().register(this);
        //标题
        mTvTitle = findViewById(R.id.title);
        //说明
        mTvDesc = findViewById(R.id.tv_desc);
        //时间
        mTvTime = findViewById(R.id.tv_time);
        //学习目标
        mTvTarget = findViewById(R.id.tv_target);
        //大纲内容
        mTvContent = findViewById(R.id.tv_content);
        //直播脚本
        mTvLiveScript = findViewById(R.id.tv_live_script);
        //语言
        mTvLanguage = findViewById(R.id.tv_language);
        //关联商品
        mTvGoods = findViewById(R.id.tv_goods);
        //课程课件
        mTvCoursevare = findViewById(R.id.tv_coursevare);
        //完成状态
        mTvStatus = findViewById(R.id.tv_status);
        //分类
        mTvClass = findViewById(R.id.tv_class);
        //写脚本
        mTvWriteScript = findViewById(R.id.tv_write_script);
        mTvWriteScript.setOnClickListener(this);
        //开始培训
        mTvStart = findViewById(R.id.tv_start);
        mTvStart.setOnClickListener(this);
        //培训结果
        mTvResult = findViewById(R.id.tv_result);
        mTvResult.setOnClickListener(this);

        mRecyclerView = findViewById(R.id.recyclerView);
        // Two-column grid for the related goods.
        mRecyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        mAdapter = new MainMallSimpleAdapter(mContext);
        mAdapter.setOnItemClickListener(this);
        mRecyclerView.setAdapter(mAdapter);
        // The rest of the screen is filled in asynchronously, so the buttons can be clicked before
        // the response arrives, while the fields still hold their defaults.
        getSubjectInfo();
    }

    /**
     * 获取课题详情
     */
    private void getSubjectInfo() {
        SubjectHttpUtil.getSubjectInfo(mLearnId, new HttpCallback() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onSuccess(int code, String msg, String[] info) {
                // Only the first info entry is read; a nonzero code or an empty array leaves the
                // screen as it was.
                if (code == 0 && info.length > 0) {
                    JSONObject obj = JSON.parseObject(info[0]);
                    mTitle = obj.getString("title");
                    mTvTitle.setText(mTitle);
                    mTvDesc.setText(obj.getString("desc"));
                    // time and end_time arrive as strings and go through Integer.valueOf, so both
                    // must be numeric or a NumberFormatException is thrown.
                    mTvTime.setText(DateUtils.getFormatTime(Integer.valueOf(obj.getString("time"))) + getString(R.string.subject_time_separator) + DateUtils.getFormatTime(Integer.valueOf(obj.getString("end_time"))));
                    mTvTarget.setText(obj.getString("target"));
                    mTvContent.setText(obj.getString("content"));
                    mTvLanguage.setText(StringUtil.formatLanguage(mContext, obj.getString("language")));
                    mTvClass.setText(obj.getString("class_name"));
                    mClassId = obj.getInteger("class_id");
                    mClassName = obj.getString("class_name");
                    mTaskStatus = obj.getIntValue("task_status");
                    mType = obj.getIntValue("type");
                    mTvStatus.setText(StringUtil.formatTaskStatus(mContext, mTaskStatus));
                    mTvLiveScript.setText(obj.getString("live_script"));
                    // Status drives the buttons: with status 3 and type 1, write script is hidden,
                    // result shows because 3 > 2, and start shows with the restart label; with
                    // status 1 only start shows, with the normal label.
                    if (mTaskStatus == 0) {
                        mTvWriteScript.setVisibility(View.VISIBLE);
                    } else {
                        mTvWriteScript.setVisibility(View.GONE);
                    }
                    if (mTaskStatus > 2) {
                        mTvResult.setVisibility(View.VISIBLE);
                    } else {
                        mTvResult.setVisibility(View.GONE);
                    }

                    // Start is hidden for type 2, and for status 0, 4 or 5 whatever the type.
                    if (mType == 2 || mTaskStatus == 4 || mTaskStatus == 0 || mTaskStatus == 5) {
                        mTvStart.setVisibility(View.GONE);
                    } else {
                        mTvStart.setVisibility(View.VISIBLE);
                        if (mTaskStatus == 3) {
                            mTvStart.setText(getString(R.string.subject_restart_training));
                        } else {
                            mTvStart.setText(getString(R.string.subject_start_training));
                        }
                    }
                    List<GoodsSimpleBean> list = new ArrayList<>();
                    // An empty goods array gives an empty list, so refreshData clears the grid.
                    JSONArray goods = obj.getJSONArray("goods");
                    // 关联商品
                    if (goods.size() > 0) {
                        for (int index = 0; index < goods.size(); index++) {
                            JSONObject goodsObj = goods.getJSONObject(index);
                            GoodsSimpleBean bean = new GoodsSimpleBean();
                            bean.setId(goodsObj.getString("id"));
                            bean.setName(goodsObj.getString("name"));
                            // Every related goods item gets type 0, which onItemClick later passes
                            // to the goods detail screen.
                            bean.setType(0);
                            bean.setThumb(goodsObj.getString("image"));
                            bean.setPrice(goodsObj.getString("price"));
                            bean.setSaleNum(goodsObj.getString("sale_nums"));
                            list.add(bean);
                        }
                    }
                    mAdapter.refreshData(list);
                }
            }
        });
    }


    @Override
    public void onClick(View v) {
        int vId = v.getId();
        // The three action views bound in main all pass through checkLogin, and a failed check
        // returns before any navigation.
        if (!(vId == R.id.btn_shop_home || vId == R.id.btn_shop)) {
            if (!checkLogin()) {
                return;
            }
        }
        //写脚本
        if (vId == R.id.tv_write_script) {
            ScriptEditActivity.forward(this, mLearnId, mTitle, mTaskId);
        }
        //开始培训
        if (vId == R.id.tv_start) {
            // Status 0 already hides this button in getSubjectInfo, so this check applies the same
            // rule to the click itself.
            if (mTaskStatus != 0) {
                // forwardLive runs only from onAllGranted, once every listed permission is
                // granted.
                PermissionUtil.request(this, new PermissionCallback() {
                    @Override
                    public void onAllGranted() {
                        forwardLive();
                    }
                }, "android.permission.READ_EXTERNAL_STORAGE",
                        "android.permission.WRITE_EXTERNAL_STORAGE",
                        "android.permission.CAMERA",
                        "android.permission.RECORD_AUDIO",
                        "android.permission.FOREGROUND_SERVICE");
            }
        }
        //培训结果
        if (vId == R.id.tv_result) {
            LiveRecordListActivity.forward(mContext, mLearnId);
        }
    }

    @Override
    public void showNotLoginDialog() {
        NotLoginDialogFragment fragment = new NotLoginDialogFragment();
        // Finishing here removes this page from the back stack before the login screen is opened.
        fragment.setActionListener(new NotLoginDialogFragment.ActionListener() {
            @Override
            public void beforeForwardLogin() {
                finish();
            }
        });
        fragment.show(getSupportFragmentManager(), "NotLoginDialogFragment");
    }

    /**
     * 获取直播配置后进入主播直播页
     */
    private void forwardLive() {
        // The live SDK settings are fetched again on every start; no config is kept between
        // clicks.
        LiveHttpUtil.getLiveSdk(new HttpCallback() {

            @Override
            public void onSuccess(int code, String msg, String[] info) {
                if (code == 0 && info.length > 0) {
                    JSONObject obj = JSON.parseObject(info[0]);
                    int isShop = obj.getIntValue("isshop");
                    String title = obj.getString("liveban_title");
                    int liveType = obj.getIntValue("live_sdk");
                    LiveConfigBean configBean;
                    // live_sdk 0 selects the config JSON stored under "android", and any other
                    // value selects "android_tx".
                    if (liveType == 0) {
                        configBean = JSON.parseObject(obj.getString("android"), LiveConfigBean.class);
                    } else {
                        configBean = JSON.parseObject(obj.getString("android_tx"), LiveConfigBean.class);
                    }
                    // Passes the learn id, class id, class name and title stored by
                    // getSubjectInfo, so the live session is tied to this subject.
                    LiveAnchorActivity.forward(mContext, liveType, configBean, isShop, false, title, mLearnId, mClassId, mClassName, mTitle);
                }
            }
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Balances the register call in main, so events stop reaching this destroyed page.
        EventBus.getDefault().unregister(this);
    }

    /**
     * 课题更新
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSubjectEvent(SubjectEvent e) {
        //重新加载课题
        getSubjectInfo();
    }

    @Override
    public void onItemClick(GoodsSimpleBean bean, int position) {
        // Opens goods detail with the id and type set when the list was built.
        GoodsDetailActivity.forward(mContext, bean.getId(), false, bean.getType());

    }
}

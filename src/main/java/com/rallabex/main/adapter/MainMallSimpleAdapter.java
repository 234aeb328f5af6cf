/*
 * RecyclerView adapter for a goods grid. refreshData() swaps in a new list and redraws every row.
 * onBindViewHolder() fills each row's image, name, price and sales count from a GoodsSimpleBean. A
 * tap hands that bean and its position to the optional OnItemClickListener. Vh looks up its four
 * views once per inflated row, so binding makes no findViewById calls.
 */
package com.rallabex.main.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.rallabex.common.interfaces.OnItemClickListener;
import com.rallabex.main.R;
import com.rallabex.mall.bean.GoodsSimpleBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 商品列表：图片、名称、价格、销量
 */
public class MainMallSimpleAdapter extends RecyclerView.Adapter<MainMallSimpleAdapter.Vh> {

    private final Context mContext;
    private final LayoutInflater mInflater;
    /**
     * Starts empty, so getItemCount() is 0 before the first refreshData().
     */
    private List<GoodsSimpleBean> mList = new ArrayList<>();
    private OnItemClickListener<GoodsSimpleBean> mOnItemClickListener;

    public MainMallSimpleAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    public void setOnItemClickListener(OnItemClickListener<GoodsSimpleBean> onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    public void refreshData(List<GoodsSimpleBean> list) {
        // Keeps the caller's own list rather than a copy. The list must not be null, because
        // getItemCount() calls size() on it.
        mList = list;
        notifyDataSetChanged();
    }

    @Override
    public Vh onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Vh(mInflater.inflate(R.layout.item_main_mall_simple, parent, false));
    }

    @Override
    public void onBindViewHolder(Vh vh, int position) {
        GoodsSimpleBean bean = mList.get(position);
        Glide.with(mContext).load(bean.getThumb()).into(vh.mThumb);
        vh.mName.setText(bean.getName());
        // Price and sale count are passed as strings into the goods_price and goods_sale_num
        // format strings without conversion.
        vh.mPrice.setText(mContext.getString(R.string.goods_price, bean.getPrice()));
        vh.mSaleNum.setText(mContext.getString(R.string.goods_sale_num, bean.getSaleNum()));
        // The listener is read when the row is tapped, so one set after binding still gets clicks.
        // The position passed on is the one captured at bind time.
        vh.itemView.setOnClickListener(v -> {
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemClick(bean, position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    static class Vh extends RecyclerView.ViewHolder {

        final ImageView mThumb;
        final TextView mName;
        final TextView mPrice;
        final TextView mSaleNum;

        Vh(View itemView) {
            super(itemView);
            mThumb = itemView.findViewById(R.id.thumb);
            mName = itemView.findViewById(R.id.name);
            mPrice = itemView.findViewById(R.id.price);
            mSaleNum = itemView.findViewById(R.id.sale_num);
        }
    }
}

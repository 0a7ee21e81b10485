/*
 * Binds order rows to list item views, keeping the rows in one list that callers either replace or
 * extend through setDataChanged. getView reuses recycled item views through a tagged holder and
 * sets every field on each bind. It colours the status and amount by the order's status code, and
 * a tap on the order number copies it.
 */
package com.ixtalor.sdk.ui.order.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixtalor.core.util.ResHelper;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.sdk.data.model.OrderList;

import java.util.ArrayList;
import java.util.List;

public class OrderListAdapter extends BaseAdapter {

    /**
     * Backing rows; positions passed to getItem and getView index into this list directly.
     */
    private final List<OrderList> currentList = new ArrayList<>();

    /**
     * When isRefresh is true the old rows are dropped first, so true means replace and false means
     * append.
     */
    public void setDataChanged(List<OrderList> dataChanged, boolean isRefresh) {
        if (isRefresh) currentList.clear();
        // New rows go after any kept ones, in the order given.
        currentList.addAll(dataChanged);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return currentList.size();
    }

    @Override
    public OrderList getItem(int i) {
        return currentList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position, so it refers to a different order once rows are replaced.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        OrderList item = getItem(i);

        ViewHolder holder;
        Context context = viewGroup.getContext();
        // A null view means there is nothing to recycle: inflate the layout, look up the five text
        // views once and keep them in the tag. Otherwise the tag already holds those views.
        if (view == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflated with no parent, so the list view attaches it itself.
            view = inflater.inflate(ResHelper.getLayout(context, "xt_item_order_list"), null);
            holder.orderId = ResHelper.findViewById(view, "xt_tv_spend_order_id");
            holder.orderCreateTime = ResHelper.findViewById(view, "xt_tv_spend_order_create_time");
            holder.orderCommName = ResHelper.findViewById(view, "xt_tv_spend_order_comm_name");
            holder.orderStates = ResHelper.findViewById(view, "xt_tv_spend_order_status");
            holder.orderAmount = ResHelper.findViewById(view, "xt_tv_spend_order_amount");
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        holder.orderId.setText(String.format("订单号：%s", item.getOrderNumber()));
        // Shows the creation time with its last three characters cut off.
        holder.orderCreateTime.setText(item.getCreateTime().substring(0, item.getCreateTime().length() - 3));
        holder.orderCommName.setText(String.format("购买游戏内%s商品", item.getOrderGoodsName()));
        // Status 3 and any unlisted value show no status text, with the grey amount of a finished
        // order, so a recycled view keeps nothing of its previous row.
        switch (item.getStatus()) {
            // Pending and failed orders (codes 0 and 2) use the theme colour for status and
            // amount; successful and closed orders (1 and 4) use the grey colours.
            case 0: // 待支付
                holder.orderStates.setText("待支付");
                holder.orderStates.setTextColor(ResHelper.getColor(context, "xt_color_theme"));
                holder.orderAmount.setTextColor(ResHelper.getColor(context, "xt_color_theme"));
                break;
            case 1: // 已支付-交易成功
                holder.orderStates.setText("交易成功");
                holder.orderStates.setTextColor(ResHelper.getColor(context, "xt_color_zi_hui2"));
                holder.orderAmount.setTextColor(ResHelper.getColor(context, "xt_color_zi_hui"));
                break;
            case 2:
                holder.orderStates.setText("交易失败");
                holder.orderStates.setTextColor(ResHelper.getColor(context, "xt_color_theme"));
                holder.orderAmount.setTextColor(ResHelper.getColor(context, "xt_color_theme"));
                break;
            case 4:
                holder.orderStates.setText("交易关闭");
                holder.orderStates.setTextColor(ResHelper.getColor(context, "xt_color_zi_hui2"));
                holder.orderAmount.setTextColor(ResHelper.getColor(context, "xt_color_zi_hui"));
                break;
            default:
                holder.orderStates.setText("");
                holder.orderAmount.setTextColor(ResHelper.getColor(context, "xt_color_zi_hui"));
                break;
        }
        // The amount is shown with a leading minus, so 6.00 becomes -6.00.
        holder.orderAmount.setText(String.format("-%s", item.getOrderAmount()));
        // The listener is set again on each bind, so a recycled view copies this row's order
        // number and not an earlier row's.
        holder.orderId.setOnClickListener(v -> {
            TextHelper.plainText(item.getOrderNumber(), () -> ToastHelper.show("复制成功"));
        });
        return view;
    }

    /**
     * Caches one item's text views so that recycling skips repeated lookups.
     */
    public static class ViewHolder {
        public TextView orderId;
        public TextView orderCreateTime;
        public TextView orderCommName;
        public TextView orderStates;
        public TextView orderAmount;
    }
}

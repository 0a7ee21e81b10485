/*
 * Adapts a list of wallet records into list rows, each showing a record's title, amount, type and
 * creation time. Callers push pages in through setDataChanged, which either replaces or extends
 * the backing list. The list widget then reads the count, the items and the row views from that
 * same list. Rows are recycled through a holder kept in each view's tag, so each inflated row
 * looks up its four views only once.
 */
package com.ixtalor.sdk.ui.wallet.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixtalor.core.util.ResHelper;
import com.ixtalor.sdk.data.model.WalletRecordList;

import java.util.ArrayList;
import java.util.List;

public class WalletDetailsAdapter extends BaseAdapter {

    /**
     * The adapter owns this list, and the callers' lists are only copied into it, so later changes
     * to a passed list do not alter the rows.
     */
    private final List<WalletRecordList> currentList = new ArrayList<>();

    /**
     * Suppose 20 records are held and 10 arrive: with isRefresh true the list ends with those 10,
     * and with false it ends with 30. An empty list on refresh clears every row. data must not be
     * null because addAll reads it.
     */
    public void setDataChanged(List<WalletRecordList> data, boolean isRefresh) {
        if (isRefresh) currentList.clear();
        currentList.addAll(data);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return currentList.size();
    }

    @Override
    public WalletRecordList getItem(int position) {
        return currentList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so an id is not stable across refreshes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        WalletRecordList item = getItem(position);
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(ResHelper.getLayout(context, "xt_item_wallet_record"), null);
            holder.tvType = ResHelper.findViewById(convertView, "xt_tv_type");
            holder.tvAmount = ResHelper.findViewById(convertView, "xt_tv_amount");
            holder.tvMode = ResHelper.findViewById(convertView, "xt_tv_mode");
            holder.tvTime = ResHelper.findViewById(convertView, "xt_tv_time");
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The title goes into tvType and the type goes into tvMode. Every field is set on each
        // call because a recycled row still shows the previous record's text.
        holder.tvType.setText(item.getTitle());
        holder.tvAmount.setText(item.getAmount());
        holder.tvMode.setText(item.getType());
        holder.tvTime.setText(item.getCreateTime());
        return convertView;
    }

    public static class ViewHolder {
        public TextView tvType;
        public TextView tvMode;
        public TextView tvAmount;
        public TextView tvTime;
    }
}

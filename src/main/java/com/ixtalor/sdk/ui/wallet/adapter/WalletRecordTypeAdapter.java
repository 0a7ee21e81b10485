/*
 * Offers a fixed list of three record types. Each row shows the name in first, and the item chosen
 * by position gives the request code in second.
 */
package com.ixtalor.sdk.ui.wallet.adapter;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixtalor.core.util.ResHelper;

import java.util.Arrays;
import java.util.List;

/**
 * 钱包记录的类型筛选：first 为显示的名称，second 为请求参数 code
 */
public class WalletRecordTypeAdapter extends BaseAdapter {

    /**
     * The list order is the display order, so position 0 gives the name 全部 with the code all.
     * Arrays.asList has a fixed size, so the list cannot grow.
     */
    private final List<Pair<String, String>> types = Arrays.asList(
            Pair.create("全部", "all"),
            Pair.create("充值", "recharge"),
            Pair.create("消费", "consume"));

    @Override
    public int getCount() {
        return types.size();
    }

    @Override
    public Pair<String, String> getItem(int position) {
        return types.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(ResHelper.getLayout(context, "xt_item_wallet_record_type"), null);
        }
        TextView nameView = ResHelper.findViewById(convertView, "wallet_record_type_name");
        // Only the display name is shown; the code stays in the Pair for getItem callers.
        nameView.setText(getItem(position).first);
        return convertView;
    }
}

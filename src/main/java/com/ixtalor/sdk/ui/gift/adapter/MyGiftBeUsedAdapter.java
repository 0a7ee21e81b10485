/*
 * List adapter for gift rows that show the gift name, key, game icon and an end-time line, plus a
 * copy view that hands the key to TextHelper.plainText and toasts from its callback. It owns its
 * own row list: setData replaces it and addData appends to it, and each then calls
 * notifyDataSetChanged so the attached ListView redraws. getView inflates a row only when none is
 * recycled, caches the child views in a MyGiftHolder kept as the view's tag, and rebinds that
 * holder at each position the row is reused for.
 */
package com.ixtalor.sdk.ui.gift.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtalor.core.image.ImageManagerImpl;
import com.ixtalor.core.provider.ApplicationProvider;
import com.ixtalor.core.util.ResHelper;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.sdk.data.model.GiftBean;

import java.util.ArrayList;
import java.util.List;

public class MyGiftBeUsedAdapter extends BaseAdapter {

    /**
     * Changed only in place by setData and addData; addAll copies the caller's elements, so later
     * changes to the caller's list do not show here.
     */
    private final List<GiftBean> giftList;
    /**
     * Taken once from the constructor and used both for the inflater and for resolving the layout,
     * ids and string by name through ResHelper.
     */
    private final Context               mContext;
    private final LayoutInflater        layoutInflater;
    public MyGiftBeUsedAdapter(Context context) {
        giftList = new ArrayList<>();
        this.mContext = context;
        this.layoutInflater = LayoutInflater.from(mContext);
    }

    public void setData(List<GiftBean> list) {
        this.giftList.clear();
        this.giftList.addAll(list);
        notifyDataSetChanged();
    }

    public void addData(List<GiftBean> list) {
        this.giftList.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return giftList == null ? 0 : giftList.size();
    }

    @Override
    public GiftBean getItem(int position) {
        return giftList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so an id names a different gift after setData or addData shifts
        // the rows.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final GiftBean gift = getItem(position);
        MyGiftHolder holder;
        // A null convertView means no recycled row is available, so the layout is inflated and its
        // five child views are looked up once.
        if (convertView == null) {
            holder = new MyGiftHolder();
            convertView = layoutInflater.inflate(ResHelper.getLayout(mContext,"xt_adapter_my_gift_be_used"), null);
            holder.ivGameIcon       = convertView.findViewById(ResHelper.getId(mContext,"xt_iv_game_icon"));
            holder.tvGiftName       = convertView.findViewById(ResHelper.getId(mContext,"xt_tv_gift_name"));
            holder.tvActivationCode = convertView.findViewById(ResHelper.getId(mContext,"xt_tv_activation_code"));
            holder.tvValidPeriod    = convertView.findViewById(ResHelper.getId(mContext,"xt_tv_valid_period"));
            holder.tvCopy           = convertView.findViewById(ResHelper.getId(mContext,"xt_tv_copy"));
            // Keeping the holder as the tag lets a recycled row skip the by-name lookups on later
            // binds.
            convertView.setTag(holder);
        } else {
            holder = (MyGiftHolder) convertView.getTag();
        }

        holder.tvGiftName.setText(gift.getName());
        holder.tvActivationCode.setText(gift.getKey());
        ImageManagerImpl.with().bind(holder.ivGameIcon,gift.getGame_icon(), ApplicationProvider.getImageDefaultOption());
        //有效日期
        holder.tvValidPeriod.setText(String.format("%s%s", ResHelper.getString(mContext,"xt_string_valid_period"), gift.getEndtime()));
        //复制
        holder.tvCopy.setOnClickListener(v -> {
            TextHelper.plainText(gift.getKey(),()-> ToastHelper.show("成功复制礼包码"));
        });
        return convertView;
    }

    public static class MyGiftHolder {
        public ImageView ivGameIcon;
        public TextView tvGiftName;
        public TextView tvActivationCode;
        public TextView tvValidPeriod;
        public TextView tvCopy;
    }

}

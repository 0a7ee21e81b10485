/*
 * List adapter for gift rows that show name, key, game icon and an end-time line, built without a
 * Context. Each getView takes the context from the parent view for inflating and for resolving
 * resources by name. It owns its row list: setData replaces the rows and addData appends to them,
 * and each then calls notifyDataSetChanged. MyGiftExpiredFragment calls setData for the first page
 * and addData for each later page.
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
import com.ixtalor.sdk.data.model.GiftBean;

import java.util.ArrayList;
import java.util.List;

public class MyGiftExpiredAdapter extends BaseAdapter {
    /**
     * Filled only through setData and addData, which copy the caller's elements in; the list
     * object itself is never replaced.
     */
    private final List<GiftBean> giftList;

    public MyGiftExpiredAdapter() {
        giftList = new ArrayList<>();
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
        // The id is the position, so it follows the row's place in the list and not the gift's own
        // id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final GiftBean gift = getItem(position);
        ViewHolder holder;
        // Read from parent on every call, so the adapter needs no constructor argument and uses
        // whatever context the hosting list view has.
        Context context = parent.getContext();
        // Inflating and the by-name view lookups happen only for a new row; a recycled row reuses
        // the holder stored in its tag.
        if (convertView == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            convertView = layoutInflater.inflate(ResHelper.getLayout(context,"xt_adapter_my_gift_expired"), null);
            holder = new ViewHolder();
            holder.ivGameIcon       = ResHelper.findViewById(convertView,"xt_iv_game_icon");
            holder.tvGiftName       = ResHelper.findViewById(convertView,"xt_tv_gift_name");
            holder.tvActivationCode = ResHelper.findViewById(convertView,"xt_tv_activation_code");
            holder.tvValidPeriod    = ResHelper.findViewById(convertView,"xt_tv_valid_period");
            holder.tvCopy           = ResHelper.findViewById(convertView,"xt_tv_copy");
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.tvGiftName.setText(gift.getName());
        holder.tvActivationCode.setText(gift.getKey());

        // Bound on every call, so a recycled row gets the icon of the gift now at this position.
        ImageManagerImpl.with().bind(holder.ivGameIcon,gift.getGame_icon(), ApplicationProvider.getImageDefaultOption());

        //有效日期
        holder.tvValidPeriod.setText(String.format("%s%s", ResHelper.getString(context,"xt_string_valid_period"), gift.getEndtime()));

        return convertView;
    }

    public static class ViewHolder {
        public ImageView ivGameIcon;
        public TextView tvGiftName;
        public TextView tvActivationCode;
        public TextView tvValidPeriod;
        public TextView tvCopy;
    }


}

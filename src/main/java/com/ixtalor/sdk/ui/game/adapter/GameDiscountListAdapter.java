/*
 * Binds discount coupons to a ListView and reports taps on a coupon's status button to a callback
 * as a (position, item) pair. setDataChanged either replaces or appends the backing list. After
 * the caller handles a claim, it calls setDiscountReceiveStatus, which marks that position
 * received and redraws the row in its received style.
 */
package com.ixtalor.sdk.ui.game.adapter;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.util.BigDecimalHelper;
import com.ixtalor.core.util.ResHelper;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.sdk.data.model.GameDiscountList;

import java.util.ArrayList;
import java.util.List;

public class GameDiscountListAdapter extends BaseAdapter {
    /**
     * Receives the tapped row's position and item; the position is the value
     * setDiscountReceiveStatus later expects.
     */
    private Callback.Callable<Pair<Integer, GameDiscountList>> callback;
    private final List<GameDiscountList> currentList = new ArrayList<>();

    public void setOnReceiveDiscountCallback(Callback.Callable<Pair<Integer, GameDiscountList>> callback) {
        this.callback = callback;
    }

    /**
     * The one-argument form always replaces the list.
     */
    public void setDataChanged(List<GameDiscountList> dataChanged) {
        setDataChanged(dataChanged, true);
    }

    /**
     * With isRefresh false, new items go after the existing ones, so the positions of earlier rows
     * do not change.
     */
    public void setDataChanged(List<GameDiscountList> dataChanged, boolean isRefresh) {
        if (isRefresh) {
            this.currentList.clear();
        }
        this.currentList.addAll(dataChanged);
        notifyDataSetChanged();
    }

    public static class ViewHolder {
        public TextView tvDiscountDenomination;
        public TextView tvUseCondition;
        public TextView tvDiscountRange;
        public TextView tvStatus;
        public TextView tvDiscountName;
        public TextView activityTime;
        public TextView tvDiscountValidityPeriod;
        public View activityTimeLine;
    }

    @Override
    public int getCount() {
        return currentList.size();
    }

    @Override
    public GameDiscountList getItem(int position) {
        return currentList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        GameDiscountList item = getItem(position);
        ViewHolder viewHolder;
        // Views are looked up by resource name only on first inflation; recycled rows get their
        // holder back from the tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(ResHelper.getLayout(context, "xt_item_game_discount"), null);
            viewHolder.tvDiscountDenomination = ResHelper.findViewById(convertView, "xt_tv_discount_denomination");
            viewHolder.tvUseCondition = ResHelper.findViewById(convertView, "xt_tv_use_condition");
            viewHolder.tvStatus = ResHelper.findViewById(convertView, "xt_tv_status");
            viewHolder.tvDiscountName = ResHelper.findViewById(convertView, "xt_tv_discount_name");
            viewHolder.tvDiscountRange = ResHelper.findViewById(convertView, "xt_tv_discount_range");
            viewHolder.activityTime = ResHelper.findViewById(convertView, "xt_tv_activity_time");
            viewHolder.activityTimeLine = ResHelper.findViewById(convertView, "xt_tv_activity_time_line");
            viewHolder.tvDiscountValidityPeriod = ResHelper.findViewById(convertView, "xt_tv_discount_validity_period");
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The amount goes through BigDecimalHelper.format and is shown as the whole number
        // intValue() returns.
        final int amount = BigDecimalHelper.format(item.getAmount()).intValue();
        viewHolder.tvDiscountDenomination.setText(String.valueOf(amount));

        //领取状态
        if (item.getIsReceive() == 0) {
            viewHolder.tvStatus.setTextColor(ResHelper.getColor(context, "xt_color_white"));
            viewHolder.tvStatus.setBackgroundResource(ResHelper.getDrawable(context, "xt_btn_rectangle_orange_shape"));
            viewHolder.tvStatus.setText(ResHelper.getString(context, "xt_string_receive_now"));
        } else {
            viewHolder.tvStatus.setTextColor(ResHelper.getColor(context, "xt_color_theme"));
            viewHolder.tvStatus.setBackgroundResource(ResHelper.getDrawable(context, "xt_btn_rectangle_orange_ring_shape"));
            viewHolder.tvStatus.setText(ResHelper.getString(context, "xt_string_received"));
        }

        final int threshold = BigDecimalHelper.format(item.getThreshold()).intValue();
        // The threshold is passed as an int into the xt_string_full_use format string.
        viewHolder.tvUseCondition.setText(String.format(ResHelper.getString(context, "xt_string_full_use"), threshold));
        viewHolder.tvDiscountName.setText(item.getName());

        viewHolder.tvDiscountRange.setText(String.format("%s%s",
                ResHelper.getString(context, "xt_string_use_range"),
                item.getRange()));

        viewHolder.tvDiscountValidityPeriod.setText(String.format("%s%s",
                ResHelper.getString(context, "xt_string_valid_period"),
                item.getEndTime()));

        // The activity time and its divider show only when timeLimit is non-empty; the text is set
        // either way.
        final int activityTimeVisible = TextHelper.isNotEmpty(item.getTimeLimit()) ? View.VISIBLE : View.GONE;
        viewHolder.activityTime.setVisibility(activityTimeVisible);
        viewHolder.activityTimeLine.setVisibility(activityTimeVisible);
        viewHolder.activityTime.setText(String.format("活动时间:%s", item.getTimeLimit()));
        // Taps are reported even when the coupon is already received; the callback decides what to
        // do with them.
        viewHolder.tvStatus.setOnClickListener(v -> {
            if (callback != null) {
                callback.call(Pair.create(position, item));
            }
        });

        return convertView;
    }

    /**
     * Marks the coupon at position as received and redraws; the loop touches only the index equal
     * to position. An empty list returns early, and a position above the list size returns without
     * notifying.
     */
    public void setDiscountReceiveStatus(int position) {
        if (currentList.isEmpty() || currentList.size() < position) {
            return;
        }
        for (int i = 0; i < currentList.size(); i++) {
            if (i == position) {
                currentList.get(i).setIsReceive(1);
            }
        }
        notifyDataSetChanged();
    }
}

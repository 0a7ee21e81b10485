/*
 * Binds activity rows to a ListView, each with a title and a rebate button whose look and click
 * depend on the item's type fields. setData replaces the rows and addData appends them. Clicks on
 * a manual-rebate button go to the callback set through setOnRebateApplyCallback.
 */
package com.ixtalor.sdk.ui.game.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.util.ResHelper;
import com.ixtalor.core.util.ViewHelper;
import com.ixtalor.sdk.data.model.GameActivityList;

import java.util.ArrayList;
import java.util.List;

public class GameActivityListAdapter extends BaseAdapter {

    private final List<GameActivityList> list = new ArrayList<>();
    /**
     * May be null; getView checks it at click time, so it can be set after the rows are drawn.
     */
    private Callback.Callable<GameActivityList> onRebateApplyCallback;

    public void setData(List<GameActivityList> list) {
        this.list.clear();
        this.list.addAll(list);
        notifyDataSetChanged();
    }

    public void addData(List<GameActivityList> list) {
        this.list.addAll(list);
        notifyDataSetChanged();
    }

    public void setOnRebateApplyCallback(Callback.Callable<GameActivityList> onRebateApplyCallback) {
        this.onRebateApplyCallback = onRebateApplyCallback;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public GameActivityList getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GameActivityList item = getItem(position);
        ViewHolder viewHolder;
        // Recycled rows reuse the holder stored in the view's tag, so the lookups by resource name
        // run only when a row is first inflated.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(ResHelper.getLayout(parent.getContext(), "xt_item_game_activity_list"), null);
            viewHolder.tvTitle = ResHelper.findViewById(convertView, "xt_tv_title");
            viewHolder.rebateView = ResHelper.findViewById(convertView, "xt_rebate_apply");
            viewHolder.rebateTextView = ResHelper.findViewById(convertView, "xt_rebate_apply_text");
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.tvTitle.setText(item.getTitle());
        boolean isAutoRebate = item.getPidType() == 1; //自动
        // The button shows only for btTypeId 2 or 3; any other value hides it, but its colour,
        // label and listener are still set.
        boolean isShowRebateButton = item.getBtTypeId() == 2 || item.getBtTypeId() == 3;
        viewHolder.rebateView.setVisibility(isShowRebateButton ? View.VISIBLE : View.GONE);

        int applyButtonColor = ResHelper.getColor(parent.getContext(), "colorPrimary");
        int autoRebateButtonColor = ResHelper.getColor(parent.getContext(), "xt_color_zi_d1");
        // E.g. pidType 1 gives the xt_color_zi_d1 background with 自动返利, while pidType 0 gives
        // colorPrimary with 申请返利.
        int buttonColor = isAutoRebate ? autoRebateButtonColor : applyButtonColor;
        viewHolder.rebateTextView.setBackgroundColor(buttonColor);
        viewHolder.rebateTextView.setText(isAutoRebate ? "自动返利" : "申请返利");
        // The listener is set on every bind so a recycled row calls back with its current item;
        // taps on an automatic rebate button do nothing.
        ViewHelper.setSingleClick(viewHolder.rebateView, v -> {
            if (onRebateApplyCallback != null && !isAutoRebate) {
                onRebateApplyCallback.call(item);
            }
        });
        return convertView;
    }

    public static class ViewHolder {
        private TextView tvTitle;

        private FrameLayout rebateView;

        private TextView rebateTextView;
    }
}

/*
 * Binds coupon records to ListView rows, styling each row by the TicketType set on the adapter.
 * setDataChanged fills the internal list, either replacing or appending, and notifies the view.
 * getView inflates or reuses a row, caches its child views in a ViewHolder stored as the view tag,
 * and writes the coupon's amount, threshold, name, range and end time. It then colours the row for
 * UNUSED or for USED/EXPIRED. Every row shares the single ticketType, so changing it restyles the
 * whole list on the next redraw.
 */
package com.ixtalor.sdk.ui.ticket.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtalor.core.util.BigDecimalHelper;
import com.ixtalor.core.util.ResHelper;
import com.ixtalor.sdk.data.model.CouponList;
import com.ixtalor.sdk.data.model.TicketType;

import java.util.ArrayList;
import java.util.List;

public class CouponListAdapter extends BaseAdapter {
    /**
     * Must be set through setType before any row is drawn: getView switches on it, and switching
     * on a null enum throws NullPointerException.
     */
    private TicketType ticketType;
    private final List<CouponList> currentList = new ArrayList<>();

    public void setType(TicketType type) {
        this.ticketType = type;
        notifyDataSetChanged();
    }

    /**
     * Shortcut that always replaces the current rows.
     */
    public void setDataChanged(List<CouponList> dataChanged) {
        setDataChanged(dataChanged, true);
    }

    /**
     * With isRefresh false the new items are appended after the existing ones, as for a later
     * page; with true the list is cleared first. The items are added to the adapter's own
     * ArrayList, so later changes to the caller's list are not seen.
     */
    public void setDataChanged(List<CouponList> dataChanged, boolean isRefresh) {
        if (isRefresh) {
            currentList.clear();
        }
        currentList.addAll(dataChanged);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return currentList.size();
    }

    @Override
    public CouponList getItem(int position) {
        return currentList.get(position);
    }

    /**
     * Ids are just positions, so they do not follow an item when rows are cleared or replaced.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        CouponList item = getItem(position);
        ViewHolder holder;
        // First use of a row: inflate the layout by resource name and look up each child once,
        // keeping them in a ViewHolder tag so recycled rows skip the lookups.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(ResHelper.getLayout(context, "xt_item_coupon_list"), null);
            holder = new ViewHolder();
            holder.leftContainer = ResHelper.findViewById(convertView, "coupon_left_container");
            holder.tvSymbol = ResHelper.findViewById(convertView, "coupon_amount_symbol");
            holder.tvAmount = ResHelper.findViewById(convertView, "xt_tv_coupon_denomination");
            holder.rightContainer = ResHelper.findViewById(convertView, "coupon_right_container");
            holder.tvUseCondition = ResHelper.findViewById(convertView, "xt_tv_use_condition");
            holder.tvCouponName = ResHelper.findViewById(convertView, "xt_tv_coupon_name");
            holder.tvCouponRange = ResHelper.findViewById(convertView, "xt_tv_coupon_range");
            holder.tvCouponValidity = ResHelper.findViewById(convertView, "xt_tv_coupon_validity_period");
            holder.statusView = ResHelper.findViewById(convertView, "coupon_status");
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.tvSymbol.setText(BigDecimalHelper.getCurrencySymbol());
        // intValue keeps only the integer part of the formatted amount, so a value of 9.9 would
        // show as 9. The threshold below is handled the same way.
        int amount = BigDecimalHelper.format(item.getAmount()).intValue();
        holder.tvAmount.setText(String.valueOf(amount));
        int threshold = BigDecimalHelper.format(item.getStartFee()).intValue();
        // The resource string is a format pattern that receives the integer threshold.
        holder.tvUseCondition.setText(String.format(ResHelper.getString(context, "xt_string_full_use"), threshold));
        holder.tvCouponName.setText(item.getName());
        holder.tvCouponRange.setText(String.format("%s%s", ResHelper.getString(context, "xt_string_use_range"), item.getRange()));
        holder.tvCouponValidity.setText(String.format("%s%s", ResHelper.getString(context, "xt_string_valid_period"), item.getEndTime()));

        // Both branches set every colour, the selected state and the watermark visibility, because
        // a recycled row may still carry the styling it had before. Leaving one out would let old
        // styling leak into the new row.
        switch (ticketType) {
            case UNUSED:
                // UNUSED rows mark both containers selected and hide the watermark; the other
                // branch clears the selection and shows the watermark.
                holder.leftContainer.setSelected(true);
                holder.tvSymbol.setTextColor(Color.parseColor("#FFF67940"));
                holder.tvAmount.setTextColor(Color.parseColor("#FFF67940"));
                holder.rightContainer.setSelected(true);
                holder.tvUseCondition.setTextColor(Color.parseColor("#FFF67940"));
                holder.tvCouponName.setTextColor(Color.WHITE);
                holder.tvCouponRange.setTextColor(Color.WHITE);
                holder.tvCouponValidity.setTextColor(Color.WHITE);
                holder.statusView.setVisibility(View.GONE);
                break;
            case USED:
            // USED and EXPIRED share one muted colour and differ only in the watermark image
            // chosen below.
            case EXPIRED:
                holder.leftContainer.setSelected(false);
                holder.tvSymbol.setTextColor(Color.parseColor("#DEDEDE"));
                holder.tvAmount.setTextColor(Color.parseColor("#DEDEDE"));
                holder.rightContainer.setSelected(false);
                holder.tvUseCondition.setTextColor(Color.parseColor("#DEDEDE"));
                holder.tvCouponName.setTextColor(Color.parseColor("#DEDEDE"));
                holder.tvCouponRange.setTextColor(Color.parseColor("#DEDEDE"));
                holder.tvCouponValidity.setTextColor(Color.parseColor("#DEDEDE"));
                holder.statusView.setVisibility(View.VISIBLE);
                holder.statusView.setImageResource(ticketType == TicketType.USED ? ResHelper.getDrawable(context, "xt_watermark_use") : ResHelper.getDrawable(context, "xt_watermark_expired"));
                break;
        }
        return convertView;
    }

    /**
     * Holds the looked-up child views of one row; the fields are private but reachable from the
     * enclosing adapter.
     */
    public static class ViewHolder {
        private RelativeLayout leftContainer;
        private TextView tvSymbol;
        private TextView tvAmount;
        private LinearLayout rightContainer;
        private TextView tvUseCondition;
        private TextView tvCouponName;
        private TextView tvCouponRange;
        private TextView tvCouponValidity;
        private ImageView statusView;
    }
}

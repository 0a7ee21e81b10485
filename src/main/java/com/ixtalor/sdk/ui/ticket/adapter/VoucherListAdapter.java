/*
 * Binds voucher records to ListView rows, with the row style chosen by the TicketType given to
 * setType. VoucherTypeListFragment passes each response to setDataChanged, which replaces or
 * appends rows and notifies the list. getView inflates or reuses a row whose child views are
 * cached in a ViewHolder tag, then fills in the usage scope, amount, balance text and end time.
 * Finally it applies the backgrounds, colours and watermark for UNUSED, USED or EXPIRED.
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
import android.widget.TextView;

import com.ixtalor.core.util.BigDecimalHelper;
import com.ixtalor.core.util.ResHelper;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.sdk.data.model.TicketType;
import com.ixtalor.sdk.data.model.VoucherList;

import java.util.ArrayList;
import java.util.List;

public class VoucherListAdapter extends BaseAdapter {

    /**
     * Read by getView's switch; it must be set before the first row is drawn, because switching on
     * a null enum throws NullPointerException.
     */
    private TicketType ticketType;
    private final List<VoucherList> currentList = new ArrayList<>();

    public void setType(TicketType type) {
        this.ticketType = type;
        notifyDataSetChanged();
    }

    /**
     * Single-argument form always replaces the existing rows.
     */
    public void setDataChanged(List<VoucherList> dataChanged) {
        setDataChanged(dataChanged, true);
    }

    /**
     * With isRefresh true the list is cleared first, so it holds only the new page; with false the
     * items are appended. For 10 rows, appending 10 gives 20 and refreshing with 4 gives 4. An
     * empty list with isRefresh true empties the adapter.
     */
    public void setDataChanged(List<VoucherList> dataChanged, boolean isRefresh) {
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
    public VoucherList getItem(int position) {
        return currentList.get(position);
    }

    /**
     * Row ids are positions, not voucher identities, so they shift whenever the list is replaced.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        VoucherList item = getItem(position);
        ViewHolder holder;
        // Children are looked up by resource name only when a row is first inflated; reused rows
        // get them back from the tag.
        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(ResHelper.getLayout(context, "xt_item_voucher_list"), null);
            holder.topContainer = ResHelper.findViewById(convertView, "voucher_top_container");
            holder.tvUseRange = ResHelper.findViewById(convertView, "xt_tv_use_range");
            holder.tvSymbol = ResHelper.findViewById(convertView, "voucher_symbol");
            holder.tvVoucherAmount = ResHelper.findViewById(convertView, "voucher_amount");
            holder.tvVoucherBalance = ResHelper.findViewById(convertView, "voucher_balance");
            holder.tvVoucherValidity = ResHelper.findViewById(convertView, "xt_tv_voucher_validity_period");
            holder.statusView = ResHelper.findViewById(convertView, "voucher_status");
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // A voucher with an empty game name is shown as valid for all games; otherwise its game
        // name follows the range label.
        if (TextHelper.isEmpty(item.getGameName())) {
            holder.tvUseRange.setText(String.format("%s%s", ResHelper.getString(context, "xt_string_use_range"), ResHelper.getString(context, "xt_string_all_game")));
        } else {
            holder.tvUseRange.setText(String.format("%s%s", ResHelper.getString(context, "xt_string_use_range"), item.getGameName()));
        }
        holder.tvSymbol.setText(BigDecimalHelper.getCurrencySymbol());
        // The large figure is the usable balance cut to its integer part by intValue, so 12.5
        // would show as 12.
        int useBalance = BigDecimalHelper.format(item.getUseBalance()).intValue();
        holder.tvVoucherAmount.setText(String.valueOf(useBalance));
        // The balance goes into a format pattern from resources as it comes, without the integer
        // truncation applied to the amount above.
        holder.tvVoucherBalance.setText(String.format(ResHelper.getString(context, "xt_string_recharge_voucher"), item.getBalance()));
        holder.tvVoucherValidity.setText(String.format("%s%s", ResHelper.getString(context, "xt_string_valid_period"), item.getEndTime()));

        // Each case rewrites every colour, both backgrounds and the watermark visibility, because
        // rows are recycled and may still hold another row's look.
        switch (ticketType) {
            // UNUSED rows get the active backgrounds and white text, and the watermark is hidden.
            case UNUSED:
                holder.topContainer.setBackgroundResource(ResHelper.getDrawable(context, "xt_icon_voucher_top_background"));
                holder.tvUseRange.setTextColor(Color.WHITE);
                holder.tvSymbol.setTextColor(Color.WHITE);
                holder.tvVoucherAmount.setTextColor(Color.WHITE);
                holder.tvVoucherBalance.setTextColor(Color.WHITE);
                holder.tvVoucherValidity.setTextColor(Color.WHITE);
                holder.tvVoucherValidity.setBackgroundResource(ResHelper.getDrawable(context, "xt_icon_voucher_down_background"));
                holder.statusView.setVisibility(View.GONE);
                break;
            // USED and EXPIRED share backgrounds and one muted text colour; only the watermark
            // image differs between them.
            case USED:
                holder.topContainer.setBackgroundResource(ResHelper.getDrawable(context, "xt_icon_voucher_top_background_expired"));
                holder.tvUseRange.setTextColor(Color.parseColor("#DEDEDE"));
                holder.tvSymbol.setTextColor(Color.parseColor("#DEDEDE"));
                holder.tvVoucherAmount.setTextColor(Color.parseColor("#DEDEDE"));
                holder.tvVoucherBalance.setTextColor(Color.parseColor("#DEDEDE"));
                holder.tvVoucherValidity.setTextColor(Color.parseColor("#DEDEDE"));
                holder.tvVoucherValidity.setBackgroundResource(ResHelper.getDrawable(context, "xt_icon_voucher_down_background_expired"));
                holder.statusView.setVisibility(View.VISIBLE);
                holder.statusView.setImageResource(ResHelper.getDrawable(context, "xt_watermark_use"));
                break;
            case EXPIRED:
                holder.topContainer.setBackgroundResource(ResHelper.getDrawable(context, "xt_icon_voucher_top_background_expired"));
                holder.tvUseRange.setTextColor(Color.parseColor("#DEDEDE"));
                holder.tvSymbol.setTextColor(Color.parseColor("#DEDEDE"));
                holder.tvVoucherAmount.setTextColor(Color.parseColor("#DEDEDE"));
                holder.tvVoucherBalance.setTextColor(Color.parseColor("#DEDEDE"));
                holder.tvVoucherValidity.setTextColor(Color.parseColor("#DEDEDE"));
                holder.tvVoucherValidity.setBackgroundResource(ResHelper.getDrawable(context, "xt_icon_voucher_down_background_expired"));
                holder.statusView.setVisibility(View.VISIBLE);
                holder.statusView.setImageResource(ResHelper.getDrawable(context, "xt_watermark_expired"));
                break;
        }


        return convertView;
    }

    /**
     * Child views of one inflated row, kept as that row's tag so getView can restyle it without
     * new lookups.
     */
    public static class ViewHolder {
        private LinearLayout topContainer;
        private TextView tvUseRange;
        private TextView tvSymbol;
        private TextView tvVoucherAmount;
        private TextView tvVoucherBalance;
        private TextView tvVoucherValidity;
        private ImageView statusView;
    }

}

/*
 * Lists vouchers, labelling each row with its surplus balance. A selected voucher is marked with a
 * highlight colour on both text views and a checked icon. The selection flags live on the voucher
 * objects. setVoucherSelectStatus toggles a single row, resetSelectStatus clears every flag, and
 * getSelected returns the first voucher that is flagged. Each change calls notifyDataSetChanged so
 * the list redraws from those flags.
 */
package com.ixtalor.sdk.ui.goods.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtalor.core.util.ResHelper;
import com.ixtalor.sdk.data.model.GameRechargeUseVoucher;

import java.util.ArrayList;
import java.util.List;

/**
 * 代金券的adapter
 */

public class OrderPayVoucherAdapter extends BaseAdapter {

    /**
     * The list holds the same voucher references that the caller passed in. Setting a flag here
     * changes those caller-owned objects.
     */
    private final List<GameRechargeUseVoucher> currentList = new ArrayList<>();

    public void setData(List<GameRechargeUseVoucher> vList) {
        if (!currentList.isEmpty()){
            currentList.clear();
        }
        currentList.addAll(vList);
        notifyDataSetChanged();
    }

    /**
     * Appends to the end of the list with no duplicate check, so the same voucher can appear
     * twice.
     */
    public void addData(List<GameRechargeUseVoucher> rechargeUseVouchers) {
        currentList.addAll(rechargeUseVouchers);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return currentList.size();
    }

    @Override
    public GameRechargeUseVoucher getItem(int position) {
        return currentList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is simply the row's position, so ids shift whenever the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        GameRechargeUseVoucher voucher = currentList.get(position);
        ViewHolder viewHolder;
        // A row view is inflated and its holder built only when there is no recycled view. A
        // recycled view brings its holder back through its tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(ResHelper.getLayout(context, "xt_item_order_voucher"), null);
            viewHolder.xt_root_layout = ResHelper.findViewById(convertView, "xt_root_layout");
            viewHolder.xt_text_view = ResHelper.findViewById(convertView, "xt_text_view");
            viewHolder.xt_tv_voucher_name = ResHelper.findViewById(convertView, "xt_tv_voucher_name");
            viewHolder.xt_iv_check_tag = ResHelper.findViewById(convertView, "xt_iv_check_tag");
            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Both branches restyle all three views. A recycled row therefore never keeps the colours
        // or icon of the voucher it showed before.
        boolean isSelected = voucher.isSelected();
        if (isSelected) {
            viewHolder.xt_text_view.setTextColor(ResHelper.getColor(context, "xt_color_forget_password"));
            viewHolder.xt_tv_voucher_name.setTextColor(ResHelper.getColor(context, "xt_color_forget_password"));
            viewHolder.xt_iv_check_tag.setImageResource(ResHelper.getDrawable(context, "xt_wallet_pay_type_check"));
        }else{
            viewHolder.xt_text_view.setTextColor(ResHelper.getColor(context, "xt_color_login_normal"));
            viewHolder.xt_tv_voucher_name.setTextColor(ResHelper.getColor(context, "xt_color_login_normal"));
            viewHolder.xt_iv_check_tag.setImageResource(ResHelper.getDrawable(context, "xt_wallet_pay_type_normal"));
        }
        // %s inserts the balance's string form, so a balance of 50 shows as "50元代金券". A null
        // balance would show as "null元代金券".
        viewHolder.xt_tv_voucher_name.setText(String.format("%s元代金券",voucher.getSurplusBalance()));
        return convertView;
    }

    /**
     * This works like a toggle. Picking the row that is already selected clears every row, and
     * picking any other row leaves only that row selected. With rows 0 to 2 and row 0 selected,
     * select=0 clears all rows and select=2 selects only row 2. An index past the end leaves the
     * flags unchanged, while a negative index throws.
     */
    public void setVoucherSelectStatus(int select, Runnable runnable){
        if (currentList.isEmpty()){
            return;
        }
        if (currentList.size()>select){
            for (int i = 0; i < currentList.size(); i++) {
               if (currentList.get(select).isSelected()){
                   currentList.get(i).setSelected(false);
                   continue;
               }
               currentList.get(i).setSelected(i==select);
            }
        }
        // The redraw and the callback run even when the index was out of range.
        notifyDataSetChanged();
        if (runnable != null) {
            runnable.run();
        }
    }

    /**
     *
     * @return 获取选中的代金券,如果有.没有则返回null
     */
    public GameRechargeUseVoucher getSelected(){
        // Returns the first flagged voucher in list order, or null when the list is empty or
        // nothing is flagged.
        if (currentList.isEmpty()){
            return null;
        }
        for(GameRechargeUseVoucher rechargeUseVoucher: currentList){
            if (rechargeUseVoucher.isSelected()){
                return rechargeUseVoucher;
            }
        }
        return null;
    }

    public void clear(){
        if (!currentList.isEmpty()){
            currentList.clear();
        }
        notifyDataSetChanged();
    }
    /**
     * Clears every selection flag but keeps the rows. After this, getSelected returns null until a
     * row is selected again.
     */
    public void resetSelectStatus(){
       for(int i = 0;i<currentList.size();i++){
           currentList.get(i).setSelected(false);
       }
        notifyDataSetChanged();
    }

    public static class ViewHolder {
        public RelativeLayout xt_root_layout;
        public TextView xt_tv_voucher_name;
        public ImageView xt_iv_check_tag;
        public TextView xt_text_view;
    }
}

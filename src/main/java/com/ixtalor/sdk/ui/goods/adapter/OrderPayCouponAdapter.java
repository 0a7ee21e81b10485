/*
 * Feeds coupon rows to a list view. Each row shows the coupon name, and when the coupon's
 * isSelected flag is set the row gets a highlight colour and a checked icon. The selection state
 * is kept on the coupon objects themselves, not in the adapter. setCouponSelectStatus changes
 * those flags and triggers a redraw, and getSelected scans them. As a result, at most one coupon
 * is selected after each call to setCouponSelectStatus.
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

import com.ixtalor.core.util.LogUtil;
import com.ixtalor.core.util.ResHelper;
import com.ixtalor.sdk.data.model.GameRechargeUseCoupon;

import java.util.ArrayList;
import java.util.List;

/**
 * 优惠券的adapter
 */

public class OrderPayCouponAdapter extends BaseAdapter {

    /**
     * addAll copies references, not objects. Selection changes made here are therefore also
     * visible on the caller's coupon instances.
     */
    private final List<GameRechargeUseCoupon> currentList = new ArrayList<>();

    /**
     * Replaces the current rows with the given ones. Passing a null list throws from addAll after
     * the old rows have already been cleared.
     */
    public void setData(List<GameRechargeUseCoupon> couponList) {
        currentList.clear();
        currentList.addAll(couponList);
        notifyDataSetChanged();
    }

    /**
     * Appends to the end of the list with no duplicate check, so the same coupon can appear twice.
     */
    public void addData(List<GameRechargeUseCoupon> rechargeUseCoupons) {
        currentList.addAll(rechargeUseCoupons);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return currentList.size();
    }

    @Override
    public GameRechargeUseCoupon getItem(int position) {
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
        GameRechargeUseCoupon coupon = currentList.get(position);
        ViewHolder viewHolder;
        // A holder is created only when a row view is first inflated and is then stored in the
        // view's tag. Recycled views reuse the holder from that tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(ResHelper.getLayout(context, "xt_item_order_coupon"), null);
            viewHolder.xt_root_layout = ResHelper.findViewById(convertView, "xt_root_layout");
            viewHolder.xt_tv_coupon_name = ResHelper.findViewById(convertView, "xt_tv_coupon_name");
            viewHolder.xt_iv_check_tag = ResHelper.findViewById(convertView, "xt_iv_check_tag");
            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Both branches set the colour and the icon. This stops a recycled row from keeping the
        // look of the coupon it last showed.
        boolean isSelected = coupon.isSelected();
        if (isSelected) {
            viewHolder.xt_tv_coupon_name.setTextColor(ResHelper.getColor(context, "xt_color_forget_password"));
            viewHolder.xt_iv_check_tag.setImageResource(ResHelper.getDrawable(context, "xt_wallet_pay_type_check"));
        }else{
            viewHolder.xt_tv_coupon_name.setTextColor(ResHelper.getColor(context, "xt_color_login_normal"));
            viewHolder.xt_iv_check_tag.setImageResource(ResHelper.getDrawable(context, "xt_wallet_pay_type_normal"));
        }
        viewHolder.xt_tv_coupon_name.setText(coupon.getName());
        return convertView;
    }

    public void setCouponSelectStatus(int select){
        setCouponSelectStatus(select,null);
    }
    public void setCouponSelectStatus(int select,Runnable runnable){
        LogUtil.e("选择优惠券"+select);
        if (currentList.isEmpty()){
            return;
        }
        // The selection toggles. If the target row is already selected, every row is cleared.
        // Otherwise only the target row is marked. For example, with three rows and row 1
        // selected, select=1 clears all rows, while select=2 leaves only row 2 selected. An index
        // at or past the size changes nothing. A negative index throws from get.
        if (currentList.size()>select){
            for (int i = 0; i < currentList.size(); i++) {
                if (currentList.get(select).isSelected()){
                    currentList.get(i).setSelected(false);
                    continue;
                }
                currentList.get(i).setSelected(i==select);
            }
        }
        // The redraw and the runnable still run when the index was out of range and nothing
        // changed.
        notifyDataSetChanged();
        if (runnable != null) {
            runnable.run();
        }
    }

    /**
     *
     * @return 获取选中的优惠券,如果有.没有则返回null
     */
    public GameRechargeUseCoupon getSelected(){
        // Returns the first selected coupon in list order.
        if (currentList.isEmpty()){
            return null;
        }
        for(GameRechargeUseCoupon rechargeUseCoupon: currentList){
            if (rechargeUseCoupon.isSelected()){
                return rechargeUseCoupon;
            }
        }
        return null;
    }

    /**
     * The list is emptied and then redrawn. This also happens when the list was already empty.
     */
    public void clear(){
        if (!currentList.isEmpty()){
            currentList.clear();
        }
        notifyDataSetChanged();
    }

    public static class ViewHolder {
        public RelativeLayout xt_root_layout;
        public TextView xt_tv_coupon_name;
        public ImageView xt_iv_check_tag;
    }
}

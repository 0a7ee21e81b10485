/*
 * Backs a list of payment methods, each row showing the method's icon, its title and a checked or
 * unchecked marker. setDataChanged replaces the whole list, setItemCheck keeps a single selection,
 * and getSelected returns the checked method or falls back to the first. Rows are inflated by
 * resource name through ResHelper and keep a ViewHolder in the view tag.
 */
package com.ixtalor.sdk.ui.payment.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtalor.core.util.ResHelper;
import com.ixtalor.sdk.data.model.PayMethod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PayMethodListAdapter extends BaseAdapter {

    /**
     * getCurrentList returns this live list, so a caller that changes it must call
     * notifyDataSetChanged itself.
     */
    private final List<PayMethod> currentList = new ArrayList<>();

    public void setDataChanged(PayMethod... methods) {
        setDataChanged(Arrays.asList(methods));
    }

    public void setDataChanged(List<PayMethod> dataChanged) {
        if (!currentList.isEmpty()) {
            currentList.clear();
        }
        // Elements are copied in, so later changes to the passed list are not seen; passing
        // getCurrentList() itself clears it before the copy and leaves it empty.
        currentList.addAll(dataChanged);
        notifyDataSetChanged();
    }

    /**
     * Checks the given index and unchecks every other one; a position outside 0..size-1 unchecks
     * all, and getSelected then falls back to item 0.
     */
    public void setItemCheck(int position) {
        for (int i = 0; i < currentList.size(); i++) {
            currentList.get(i).setChecked(i == position);
        }
        notifyDataSetChanged();
    }

    /**
     * 获取当前选择的支付方式
     */
    public PayMethod getSelected() {
        // With three methods and none checked, item 0 is returned; null comes back only for an
        // empty list.
        for (PayMethod method : currentList) {
            if (method.isChecked()) {
                return method;
            }
        }
        return currentList.size() > 0 ? currentList.get(0) : null;
    }

    public List<PayMethod> getCurrentList() {
        return currentList;
    }

    @Override
    public int getCount() {
        return currentList.size();
    }

    @Override
    public PayMethod getItem(int position) {
        return currentList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids do not follow items when the data changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();

        PayMethod item = currentList.get(position);

        ViewHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflated with no parent, so layout params on the item's root in XML are not applied.
            convertView = inflater.inflate(ResHelper.getLayout(context, "xt_item_pay_method"), null);
            holder = new ViewHolder();
            holder.payMethodLogo = ResHelper.findViewById(convertView, "pay_method_logo");
            holder.payMethodTitle = ResHelper.findViewById(convertView, "pay_method_title");
            holder.payMethodCheck = ResHelper.findViewById(convertView, "pay_method_check");
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.payMethodLogo.setImageResource(item.getIcon());
        holder.payMethodTitle.setText(item.getTitle());

        // The marker drawable is looked up by name on each bind: "xt_pay_sel" when checked,
        // "xt_wallet_pay_type_normal" otherwise.
        int checkedStatusResId = ResHelper.getDrawable(context, item.isChecked() ? "xt_pay_sel" :
                "xt_wallet_pay_type_normal");
        holder.payMethodCheck.setImageResource(checkedStatusResId);

        return convertView;
    }

    /**
     * Holds the three child views so the ResHelper lookups run only when a row is inflated.
     */
    public static class ViewHolder {
        private ImageView payMethodLogo, payMethodCheck;

        private TextView payMethodTitle;
    }

}

/*
 * Lists secondary accounts by nickname, with two separate flags on each item. The selection flag
 * is toggled by tapping the row, and getSelectedAccount reads it back. A tap on the default icon
 * only forwards the item to the registered callback. The default flag is changed through
 * setDefaultSecondaryAccount, which updates the items in place and redraws. Data arrives through
 * setDataChanged, which swaps the list reference and refreshes the view.
 */
package com.ixtalor.sdk.ui.auth.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.util.ResHelper;
import com.ixtalor.core.util.ViewHelper;
import com.ixtalor.sdk.data.model.SecondaryAccount;

import java.util.Collections;
import java.util.List;

public class SecondaryAccountAdapter extends BaseAdapter {

    /**
     * Starts as an empty list, so getCount and getSelectedAccount work before any data is set;
     * getCount also treats a null list as zero rows.
     */
    private List<SecondaryAccount> currentList = Collections.emptyList();

    private Callback.Callable<SecondaryAccount> onSetDefaultAccountCallback;

    public void setOnSetDefaultAccountCallback(Callback.Callable<SecondaryAccount> onSetDefaultAccountCallback) {
        this.onSetDefaultAccountCallback = onSetDefaultAccountCallback;
    }

    public void setDataChanged(List<SecondaryAccount> data) {
        this.currentList = data;
        notifyDataSetChanged();
    }

    /**
     * Returns the first item whose selected flag is set, or null when no item is selected or the
     * list is empty.
     */
    public SecondaryAccount getSelectedAccount() {
        for (SecondaryAccount data : currentList) {
            if (data.isSelected()) {
                return data;
            }
        }
        return null;
    }

    @Override
    public int getCount() {
        return currentList == null ? 0 : currentList.size();
    }

    @Override
    public SecondaryAccount getItem(int position) {
        return currentList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Context context = parent.getContext();
        final SecondaryAccount item = getItem(position);
        ViewHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(ResHelper.getLayout(context, "xt_item_secondary_account_list"), null);
            holder = new ViewHolder();
            holder.rootLayout = ResHelper.findViewById(convertView, "xt_root_layout");
            holder.tvSmallAccount = ResHelper.findViewById(convertView, "xt_tv_small_account");
            holder.ivDefault = ResHelper.findViewById(convertView, "xt_iv_default");
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.tvSmallAccount.setText(item.getNickname());

        // isDefault is an int flag: only the value 1 shows the checked icon, and any other value
        // shows the normal icon.
        if (item.getIsDefault() == 1) {
            holder.ivDefault.setImageResource(ResHelper.getDrawable(context, "xt_wallet_pay_type_checke"));
        } else {
            holder.ivDefault.setImageResource(ResHelper.getDrawable(context, "xt_smail_normal"));
        }
        // Tapping the default icon changes no flag here; it only passes this row's item to the
        // callback, if one is set.
        ViewHelper.setSingleClick(holder.ivDefault, v -> {
            if (onSetDefaultAccountCallback != null) {
                onSetDefaultAccountCallback.call(item);
            }
        });

        // Read once per bind, so a row tap toggles against the state shown when the row was last
        // drawn.
        boolean isSelected = item.isSelected();
        if (isSelected) {
            holder.rootLayout.setBackgroundResource(ResHelper.getDrawable(context, "xt_small_select_bg_select"));
            holder.tvSmallAccount.setTextColor(ResHelper.getColor(context, "xt_color_theme"));
        }else {
            holder.rootLayout.setBackgroundResource(ResHelper.getDrawable(context, "xt_small_select_bg_normal"));
            holder.tvSmallAccount.setTextColor(ResHelper.getColor(context, "xt_color_login_normal"));
        }
        holder.rootLayout.setOnClickListener(v -> {
            // Toggles the tapped item and clears all the others. For example, with three items and
            // item 1 selected, tapping row 1 leaves nothing selected, and tapping row 2 selects
            // only item 2.
            for (int i = 0; i < currentList.size(); i++) {
                if (i == position) {
                    currentList.get(i).setSelected(!isSelected);
                }else {
                    currentList.get(i).setSelected(false);
                }
            }
            notifyDataSetChanged();
        });

        return convertView;
    }

    /**
     * Gives the item with the matching uid the opposite of the passed value and sets every other
     * item to 0. Passing 0 makes that account the default (1); passing 1 leaves no default at all.
     * Uids are compared with equals on each list item's uid, so those uids must be non-null.
     */
    public void setDefaultSecondaryAccount(SecondaryAccount secondaryAccount, int isDefault) {
        for (int i = 0; i < currentList.size(); i++) {
            SecondaryAccount data = currentList.get(i);
            if (data.getUid().equals(secondaryAccount.getUid())) {
                currentList.get(i).setIsDefault(isDefault == 0 ? 1 : 0);
            }else {
                currentList.get(i).setIsDefault(0);
            }
        }
        notifyDataSetChanged();
    }

    public static class ViewHolder {
        public RelativeLayout rootLayout;

        public TextView tvSmallAccount;

        public ImageView ivDefault;
    }

}

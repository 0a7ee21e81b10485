/*
 * Draws each sub-account row of the account-centre manager list, with the nickname, a default
 * label, and modify and delete buttons, on top of SecondaryAccountAdapter. Tapping a row toggles
 * single selection by rewriting the selected flag of every item and redrawing. The default label
 * and the modify and delete buttons pass the row's account to the callbacks given through the
 * setters; a callback that has not been set is skipped.
 */
package com.ixtalor.sdk.ui.account.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.util.ResHelper;
import com.ixtalor.core.util.ViewHelper;
import com.ixtalor.sdk.data.model.SecondaryAccount;
import com.ixtalor.sdk.ui.auth.adapter.SecondaryAccountAdapter;

/**
 * 账户中心的小号管理列表：在小号列表（默认标记、单选）之上，每行多了修改与删除操作
 */
public class SecondaryAccountManagerAdapter extends SecondaryAccountAdapter {

    /**
     * Kept here so this getView can call it; the override still hands the same callback to the
     * superclass.
     */
    private Callback.Callable<SecondaryAccount> onSetDefaultAccountCallback;
    private Callback.Callable<SecondaryAccount> onModifyAccountCallback;
    private Callback.Callable<SecondaryAccount> onDeleteAccountCallback;

    @Override
    public void setOnSetDefaultAccountCallback(Callback.Callable<SecondaryAccount> onSetDefaultAccountCallback) {
        super.setOnSetDefaultAccountCallback(onSetDefaultAccountCallback);
        this.onSetDefaultAccountCallback = onSetDefaultAccountCallback;
    }

    public void setOnModifyAccountCallback(Callback.Callable<SecondaryAccount> onModifyAccountCallback) {
        this.onModifyAccountCallback = onModifyAccountCallback;
    }

    public void setOnDeleteAccountCallback(Callback.Callable<SecondaryAccount> onDeleteAccountCallback) {
        this.onDeleteAccountCallback = onDeleteAccountCallback;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Context context = parent.getContext();
        final SecondaryAccount item = getItem(position);
        // A recycled row is reused as given. The text, colour and every listener below are set
        // again on each call, so a reused row keeps no state from a previous item.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    ResHelper.getLayout(context, "xt_item_secondary_account_manager"), null);
        }
        TextView nicknameView = ResHelper.findViewById(convertView, "secondary_account_nickname");
        TextView defaultView = ResHelper.findViewById(convertView, "secondary_account_default");

        nicknameView.setText(item.getNickname());
        nicknameView.setTextColor(ResHelper.getColor(context, item.isSelected() ? "xt_color_theme" : "xt_color_login_normal"));
        // Shows 默认小号 when is_default is 1, and otherwise the 设为默认 action.
        defaultView.setText(item.getIsDefault() == 1 ? "默认小号" : "设为默认");

        // 点击一行选中它并取消其他行，再点一次取消选中
        boolean isSelected = item.isSelected();
        convertView.setOnClickListener(v -> {
            // Example: with rows A and B and B selected, tapping A (captured isSelected false)
            // sets A true and B false; tapping A again after the redraw (captured true) sets both
            // false.
            for (int i = 0; i < getCount(); i++) {
                getItem(i).setSelected(i == position && !isSelected);
            }
            // The redraw runs getView again, so each row captures its new selection state for the
            // next tap.
            notifyDataSetChanged();
        });
        ViewHelper.setSingleClick(defaultView, v -> call(onSetDefaultAccountCallback, item));
        ViewHelper.setSingleClick(ResHelper.findViewById(convertView, "secondary_account_modify"),
                v -> call(onModifyAccountCallback, item));
        ViewHelper.setSingleClick(ResHelper.findViewById(convertView, "secondary_account_delete"),
                v -> call(onDeleteAccountCallback, item));
        return convertView;
    }

    /**
     * A null callback is ignored, so a tap before the setter is called does nothing.
     */
    private static void call(Callback.Callable<SecondaryAccount> callback, SecondaryAccount item) {
        if (callback != null) {
            callback.call(item);
        }
    }
}

/*
 * Feeds a list view with saved login records. Each row shows a record's account and a close icon.
 * Tapping the icon deletes that record from the account store, removes it from the in-memory list
 * and redraws the list. The list passed to the constructor is kept by reference and changed
 * directly, so the caller's list loses the entry too.
 */
package com.ixtalor.sdk.ui.auth.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtalor.core.util.ResHelper;
import com.ixtalor.core.util.ViewHelper;
import com.ixtalor.sdk.data.db.AccountHelper;
import com.ixtalor.sdk.data.model.LoginRecord;

import java.util.List;

public class LoginListAdapter extends BaseAdapter {

    private final Context context;
    private final LayoutInflater inflater;
    private final List<LoginRecord> currentList;

    public LoginListAdapter(Context context, List<LoginRecord> data) {
        this.context = context;
        this.currentList = data;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // A null list is shown as zero rows instead of failing.
        return currentList == null ? 0 : currentList.size();
    }

    @Override
    public List<LoginRecord> getItem(int position) {
        return currentList;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final LoginRecord loginRecord = currentList.get(position);
        ViewHolder holder;

        // A row view is inflated only when there is no recycled one; the holder stored in its tag
        // skips repeating the lookups by resource name.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(ResHelper.getLayout(context, "xt_item_login_record"), null);
            holder.closeView = ResHelper.findViewById(convertView, "iv_close");
            holder.accountTextView = ResHelper.findViewById(convertView, "tv_login_account");
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.accountTextView.setText(loginRecord.getAccount());

        // The listener is attached again on every bind, so it always refers to the record and
        // position currently shown in this recycled row.
        ViewHelper.setSingleClick(holder.closeView, (v) -> {
            AccountHelper.getDefault().deleteRecordsById(loginRecord.getId());

            // The stored record is deleted first and the list entry second; notifyDataSetChanged
            // then makes the list read getCount again and rebind the rows at their shifted
            // positions.
            currentList.remove(position);
            notifyDataSetChanged();
        });

        return convertView;
    }

    public static class ViewHolder {
        //关闭
        private ImageView closeView;
        //账号
        private TextView accountTextView;
    }
}

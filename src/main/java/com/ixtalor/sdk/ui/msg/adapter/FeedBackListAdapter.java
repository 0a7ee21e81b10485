/*
 * ListView adapter for feedback entries, backed by its own list. setDataChanged replaces or
 * extends that list and notifies the view. getView inflates a row by resource name, caches its
 * TextViews in a ViewHolder stored as the view tag, and styles the row by reply status.
 * setMsgReadStatus sets the read flag on one entry and refreshes.
 */
package com.ixtalor.sdk.ui.msg.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixtalor.core.util.ResHelper;
import com.ixtalor.sdk.data.model.FeedBackList;

import java.util.ArrayList;
import java.util.List;

public class FeedBackListAdapter extends BaseAdapter {
    /**
     * The only backing store; getCount, getItem and getView all read from it, and setDataChanged
     * and setMsgReadStatus are the only methods that change it.
     */
    private final List<FeedBackList> currentList = new ArrayList<>();

    /**
     * The one-argument form always replaces the current entries.
     */
    public void setDataChanged(List<FeedBackList> dataChanged) {
        setDataChanged(dataChanged, true);
    }

    public void setDataChanged(List<FeedBackList> dataChanged, boolean isRefresh) {
        // A refresh clears first; otherwise the new entries are appended after the existing ones.
        if (isRefresh) {
            currentList.clear();
        }
        currentList.addAll(dataChanged);
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return currentList.size();
    }

    @Override
    public FeedBackList getItem(int position) {
        return currentList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids are not stable once the list is replaced or
        // extended.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        FeedBackList feedBackBean = currentList.get(position);

        ViewHolder holder;
        // Inflation happens only when no recycled view is offered; a recycled row reuses the
        // holder found in its tag.
        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(ResHelper.getLayout(context, "xt_item_feedback_list"), null);

            holder.message = ResHelper.findViewById(convertView, "xt_feedback_tv_message");
            holder.status = ResHelper.findViewById(convertView, "xt_feedback_tv_status");
            holder.time = ResHelper.findViewById(convertView, "xt_feedback_tv_time");

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.message.setText(feedBackBean.getMessage());
        holder.time.setText(feedBackBean.getCreatetime());
        // Status 1 is styled as replied (grey text, "已回复"); every other value is styled as not
        // replied. Both branches set the color, the label and the background, so a recycled row
        // never keeps the previous row's styling.
        if (feedBackBean.getStatus() == 1) {
            holder.message.setTextColor(ResHelper.getColor(context, "xt_color_zi_hui4"));
            holder.status.setText("已回复");
            holder.status.setBackgroundResource(ResHelper.getDrawable(context, "xt_feedback_reply"));
        } else {
            holder.message.setTextColor(ResHelper.getColor(context, "xt_color_zi_black"));
            holder.status.setText("未回复");
            holder.status.setBackgroundResource(ResHelper.getDrawable(context, "xt_feedback_unreply"));
        }
        return convertView;
    }

    public void setMsgReadStatus(int position) {
        // An empty list returns without notifying.
        if (currentList.isEmpty()) {
            return;
        }

        // Only the entry whose index equals position is changed; a position out of range changes
        // nothing but still triggers a notify.
        for (int i = 0; i < currentList.size(); i++) {
            if (i == position) {
                currentList.get(i).setIs_read(1);
            }
        }

        this.notifyDataSetChanged();
    }

    /**
     * Holds the three row TextViews so a recycled row skips the id lookups.
     */
    public static class ViewHolder {
        public TextView message;
        public TextView status;
        public TextView time;
    }
}

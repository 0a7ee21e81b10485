/*
 * Base adapter for paged message lists. It keeps one list that is replaced or extended page by
 * page. getView asks the subclass for the title, time and read flag of each row. Read rows get a
 * gray title and no unread marker. setMsgReadStatus marks one row through the subclass's setRead
 * and redraws.
 */
package com.ixtalor.sdk.ui.msg.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixtalor.core.util.ResHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息列表（公告、活动）的共同部分：分页数据、标题、时间与已读状态。子类只说明如何读写一行的字段。
 */
public abstract class MsgListAdapter<T> extends BaseAdapter {

    /**
     * Owned by the adapter; setRead changes these items in place.
     */
    private final List<T> currentList = new ArrayList<>();

    /**
     * isRefresh 为 true 时替换列表，否则追加新的一页
     */
    public void setDataChanged(List<T> dataChanged, boolean isRefresh) {
        if (isRefresh) {
            currentList.clear();
        }
        currentList.addAll(dataChanged);
        notifyDataSetChanged();
    }

    /**
     * 将该行标记为已读
     */
    public void setMsgReadStatus(int position) {
        // A position outside the list, such as -1 or the list size, is ignored.
        if (position < 0 || position >= currentList.size()) {
            return;
        }
        setRead(currentList.get(position));
        // Without this call the row on screen would keep showing its unread state until the next
        // redraw.
        notifyDataSetChanged();
    }

    protected abstract String getTitle(T item);

    protected abstract String getTime(T item);

    protected abstract boolean isRead(T item);

    protected abstract void setRead(T item);

    @Override
    public int getCount() {
        return currentList.size();
    }

    @Override
    public T getItem(int position) {
        return currentList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        T item = getItem(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(ResHelper.getLayout(context, "xt_item_msg_list"), null);
        }
        TextView titleView = ResHelper.findViewById(convertView, "msg_item_title");
        TextView timeView = ResHelper.findViewById(convertView, "msg_item_time");
        TextView unreadView = ResHelper.findViewById(convertView, "msg_item_unread");

        // The read flag is asked once and drives both the title color and the marker.
        boolean read = isRead(item);
        titleView.setText(getTitle(item));
        // Both the color and the visibility are set on every bind because a recycled row keeps the
        // state of its last item.
        titleView.setTextColor(ResHelper.getColor(context, read ? "xt_color_zi_hui4" : "xt_color_zi_black"));
        timeView.setText(getTime(item));
        unreadView.setVisibility(read ? View.GONE : View.VISIBLE);
        return convertView;
    }
}

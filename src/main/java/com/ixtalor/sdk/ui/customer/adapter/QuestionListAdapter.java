/*
 * Holds its own list of questions and shows each title in an xt_item_question row. setDataChanged
 * either replaces the list or appends a page, then redraws. Rows are inflated only when no
 * recycled view is offered, and the item id is simply the position.
 */
package com.ixtalor.sdk.ui.customer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixtalor.core.util.ResHelper;
import com.ixtalor.sdk.data.model.QuestionList;

import java.util.ArrayList;
import java.util.List;

/**
 * 某一类常见问题的问题列表，分页加载
 */
public class QuestionListAdapter extends BaseAdapter {

    /**
     * The adapter's own list; addAll copies the element references, so later changes to the
     * caller's list do not show up here.
     */
    private final List<QuestionList> currentList = new ArrayList<>();

    /**
     * isRefresh 为 true 时替换列表，否则追加新的一页
     */
    public void setDataChanged(List<QuestionList> dataChanged, boolean isRefresh) {
        if (isRefresh) {
            currentList.clear();
        }
        // Appending an empty page leaves the rows as they are but still notifies the list view.
        currentList.addAll(dataChanged);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return currentList.size();
    }

    @Override
    public QuestionList getItem(int position) {
        return currentList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so they change whenever the list is refreshed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        // Inflating without a parent ignores the layout_ size attributes of the row root.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(ResHelper.getLayout(context, "xt_item_question"), null);
        }
        TextView titleView = ResHelper.findViewById(convertView, "question_item_title");
        // The title is set on every bind because a recycled row still holds the text of its last
        // item.
        titleView.setText(getItem(position).getTitle());
        return convertView;
    }
}

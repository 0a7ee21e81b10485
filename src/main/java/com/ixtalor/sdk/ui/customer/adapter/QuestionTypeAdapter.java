/*
 * Shows the question categories, one type name per row, in the same row layout as the question
 * list. Unlike the question list, setDataChanged always replaces the whole list, so there is no
 * paging.
 */
package com.ixtalor.sdk.ui.customer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixtalor.core.util.ResHelper;
import com.ixtalor.sdk.data.model.QuestionTypeList;

import java.util.ArrayList;
import java.util.List;

/**
 * 常见问题分类列表
 */
public class QuestionTypeAdapter extends BaseAdapter {

    /**
     * The adapter's own copy; clear and addAll together replace every row at once.
     */
    private final List<QuestionTypeList> currentList = new ArrayList<>();

    public void setDataChanged(List<QuestionTypeList> dataChanged) {
        currentList.clear();
        // An empty list leaves the adapter with no rows after the clear.
        currentList.addAll(dataChanged);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return currentList.size();
    }

    @Override
    public QuestionTypeList getItem(int position) {
        return currentList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(ResHelper.getLayout(context, "xt_item_question"), null);
        }
        TextView titleView = ResHelper.findViewById(convertView, "question_item_title");
        // The row shows getTypename, not a title, and is set on every bind because rows are
        // recycled.
        titleView.setText(getItem(position).getTypename());
        return convertView;
    }
}

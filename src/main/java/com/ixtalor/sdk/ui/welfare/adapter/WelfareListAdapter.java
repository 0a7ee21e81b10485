/*
 * Feeds welfare entries to a grid, where each tile shows an image loaded from the entry's image
 * value along with the entry's title. Data arrives in whole batches through setDataChanged, which
 * replaces everything. The grid then reads the count, the items and the tile views from the same
 * backing list. Tiles are recycled through a holder stored in each view's tag.
 */
package com.ixtalor.sdk.ui.welfare.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtalor.core.image.ImageManagerImpl;
import com.ixtalor.core.provider.ApplicationProvider;
import com.ixtalor.core.util.ResHelper;
import com.ixtalor.sdk.data.model.WelfareList;

import java.util.ArrayList;
import java.util.List;

public class WelfareListAdapter extends BaseAdapter {

    private final List<WelfareList> currentList = new ArrayList<>();

    public void setDataChanged(List<WelfareList> dataChanged) {
        // The isEmpty check only skips a clear that would do nothing, so the result is always a
        // full replacement: with 6 entries held and 4 given, 4 remain. dataChanged must not be
        // null.
        if (!currentList.isEmpty()) currentList.clear();
        currentList.addAll(dataChanged);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return currentList.size();
    }

    @Override
    public WelfareList getItem(int position) {
        return currentList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids change whenever the list is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        WelfareList item = getItem(position);
        ViewHolder holder;
        Context context = parent.getContext();
        // Only a newly inflated tile looks up its icon and title views. A recycled tile takes its
        // holder from the tag instead.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(ResHelper.getLayout(context, "xt_item_welfare_list"), null);
            holder = new ViewHolder();
            holder.welfareIcon = ResHelper.findViewById(convertView, "xt_iv_icon");
            holder.welfareTitle = ResHelper.findViewById(convertView, "xt_tv_title");
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The image and title are set on every call because a recycled tile still carries the
        // previous entry's content. The default options from ApplicationProvider go to the image
        // loader.
        ImageManagerImpl.with().bind(holder.welfareIcon, item.getImage(), ApplicationProvider.getImageDefaultOption());
        holder.welfareTitle.setText(item.getTitle());
        return convertView;
    }

    public static class ViewHolder {
        private ImageView welfareIcon;
        private TextView welfareTitle;
    }
}

/*
 * Backs the menu's ListView with a list of MenuTab items and lets the menu change which tab is
 * selected and which tabs show a badge. Each change updates the MenuTab objects in place and then
 * notifies the list, so every visible row is redrawn from them.
 */
package com.ixtalor.sdk.ui.menu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtalor.core.util.ResHelper;
import com.ixtalor.sdk.ui.menu.MenuTab;

import java.util.ArrayList;
import java.util.List;

public class MenuNavTabAdapter extends BaseAdapter {

    /**
     * The adapter keeps its own list. setDataChanged copies the caller's items into it, so later
     * changes to the caller's list do not reach the adapter, while the MenuTab objects themselves
     * are shared.
     */
    private final List<MenuTab> currentList = new ArrayList<>();

    public void setDataChanged(List<MenuTab> dataChanged) {
        if (!currentList.isEmpty()) currentList.clear();
        currentList.addAll(dataChanged);
        notifyDataSetChanged();
    }

    /**
     * Marks only the tab at position as selected and clears all the others, so a position outside
     * the list leaves no tab selected. With an empty list it returns without notifying.
     */
    public void setNavTabSelected(int position) {
        if (currentList.isEmpty()) return;
        for (int i = 0; i < currentList.size(); i++) {
            currentList.get(i).setSelected(i == position);
        }
        notifyDataSetChanged();
    }

    /**
     * Changes only the tab at position, and the other tabs keep their badge state. An out-of-range
     * position changes nothing but still triggers a redraw.
     */
    public void setBadgeView(int position, boolean isShow) {
        if (currentList.isEmpty()) return;
        for (int i = 0; i < currentList.size(); i++) {
            if (i == position) {
                currentList.get(i).setShowBadgeView(isShow);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return currentList.size();
    }

    @Override
    public MenuTab getItem(int position) {
        return currentList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled through convertView, so every row property, including badge
        // visibility, is set on each call and not only when the row is inflated.
        MenuTab item = getItem(position);
        Context context = parent.getContext();
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // The row layout and its child views are resolved by resource name at runtime. The
            // holder caches them in the view's tag, so recycled rows skip these lookups.
            convertView = inflater.inflate(ResHelper.getLayout(context, "xt_item_nav_menu_tab"), null);
            holder = new ViewHolder();
            holder.badgeView = ResHelper.findViewById(convertView, "menu_tab_badge");
            holder.iconView = ResHelper.findViewById(convertView, "menu_tab_icon");
            holder.titleView = ResHelper.findViewById(convertView, "menu_tab_title");
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.iconView.setImageDrawable(item.getIcon());
        holder.titleView.setText(item.getTitle());
        holder.iconView.setSelected(item.isSelected());
        holder.titleView.setSelected(item.isSelected());
        holder.badgeView.setVisibility(item.isShowBadgeView() ? View.VISIBLE : View.GONE);
        return convertView;
    }

    private static class ViewHolder {
        private View badgeView;
        private ImageView iconView;
        private TextView titleView;
    }
}

/*
 * Supplies the rows of a game trade list from a list the adapter owns, filled by setDataChanged,
 * which replaces or appends and then tells the list view to redraw. getView inflates a row layout
 * looked up by name only when no recycled row is given. It caches the row's views in a ViewHolder
 * stored as the view's tag, then fills the text fields and binds the icon through the image
 * manager.
 */
package com.ixtalor.sdk.ui.game.adapter;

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
import com.ixtalor.sdk.data.model.GameTradeList;

import java.util.ArrayList;
import java.util.List;

//游戏交易列表页数据适配器
public class GameTradeListAdapter extends BaseAdapter {
    /**
     * The adapter keeps its own list and copies callers' elements in with addAll, so later changes
     * to a caller's list are not seen until setDataChanged runs again.
     */
    private final List<GameTradeList> currentList = new ArrayList<>();

    public void setDataChanged(List<GameTradeList> data) {
        setDataChanged(data, true);
    }

    /**
     * With refresh true the list is cleared first, otherwise rows are appended; e.g. 10 rows plus
     * 5 new gives 5 with true and 15 with false. data must not be null, since addAll is called on
     * it.
     */
    public void setDataChanged(List<GameTradeList> data, boolean refresh) {
        if (refresh) currentList.clear();
        currentList.addAll(data);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return currentList.size();
    }

    @Override
    public GameTradeList getItem(int position) {
        return currentList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the ID, so IDs shift whenever rows are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        final GameTradeList item = getItem(position);
        ViewHolder holder;
        // A null convertView means no row can be recycled, so views are looked up once here;
        // recycled rows read the holder back from their tag.
        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater factory = LayoutInflater.from(context);
            // With a null root the inflated view gets no layout parameters from the parent.
            convertView = factory.inflate(
                    ResHelper.getLayout(context, "xt_item_game_trade_list"), null);
            holder.ivGameIcon = ResHelper.findViewById(convertView, "xt_iv_game_icon");
            holder.ivTag = ResHelper.findViewById(convertView, "xt_iv_tag");
            holder.tvGameName = ResHelper.findViewById(convertView, "xt_tv_game_name");
            holder.tvServer = ResHelper.findViewById(convertView, "xt_tv_server");
            holder.tvSynopsis = ResHelper.findViewById(convertView, "xt_tv_synopsis");
            holder.tvCumulativeConsumption = ResHelper.findViewById(convertView, "xt_tv_cumulative_consumption");
            holder.tvPrice = ResHelper.findViewById(convertView, "xt_tv_price");
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.tvGameName.setText(item.getGameName());
        holder.tvServer.setText(String.format("区服:%s", item.getGameServer()));
        holder.tvSynopsis.setText(String.format("简述:%s", item.getFeatures()));
        holder.tvCumulativeConsumption.setText(String.format("￥%s", item.getPayAmount()));
        holder.tvPrice.setText(item.getPrice());
        // The icon is bound on every call so a recycled row never keeps the previous item's image.
        ImageManagerImpl.with()
                .bind(holder.ivGameIcon, item.getIcon(), ApplicationProvider.getImageDefaultOption());
        return convertView;
    }

    public static class ViewHolder {
        public ImageView ivGameIcon;
        public ImageView ivTag;
        public TextView tvGameName;
        public TextView tvServer;
        public TextView tvSynopsis;
        public TextView tvCumulativeConsumption;
        public TextView tvPrice;
    }
}

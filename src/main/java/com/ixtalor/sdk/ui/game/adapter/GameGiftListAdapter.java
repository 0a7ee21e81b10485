/*
 * Binds gift packs to a ListView, each row showing an icon, name, content, remaining count and
 * either a receive or a copy button. Taps on receive go to a callback as a (position, item) pair.
 * The caller then marks the gift claimed through one of the setGiftReceiveStatus overloads, by
 * position or by id. Either overload sets status 1 and redraws, so the copy button replaces the
 * receive button.
 */
package com.ixtalor.sdk.ui.game.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.image.ImageManagerImpl;
import com.ixtalor.core.provider.ApplicationProvider;
import com.ixtalor.core.util.ResHelper;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.sdk.data.model.GameGiftList;

import java.util.ArrayList;
import java.util.List;

public class GameGiftListAdapter extends BaseAdapter {

    private final List<GameGiftList> currentList = new ArrayList<>();
    private Callback.Callable<Pair<Integer, GameGiftList>> callback;

    public void setOnReceiveGiftCallback(Callback.Callable<Pair<Integer, GameGiftList>> callback) {
        this.callback = callback;
    }

    public void setDataChanged(List<GameGiftList> dataChanged) {
        setDataChanged(dataChanged, true);
    }

    /**
     * isRefresh true clears the list first; false appends after the existing rows.
     */
    public void setDataChanged(List<GameGiftList> dataChanged, boolean isRefresh) {
        if (isRefresh) {
            this.currentList.clear();
        }
        this.currentList.addAll(dataChanged);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return currentList.size();
    }

    @Override
    public GameGiftList getItem(int position) {
        return currentList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GameGiftList item = currentList.get(position);
        Context context = parent.getContext();
        ViewHolder viewHolder;
        // Resource-name lookups run only when a row is inflated; recycled rows reuse the holder
        // from the tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(ResHelper.getLayout(context, "xt_item_game_gift_list"), null);
            viewHolder.ivGameIcon = ResHelper.findViewById(convertView, "xt_gift_icon");
            viewHolder.tvGiftName = ResHelper.findViewById(convertView, "xt_gift_name");
            viewHolder.tvGiftContent = ResHelper.findViewById(convertView, "xt_gift_content");
            viewHolder.tvGiftReceive = ResHelper.findViewById(convertView, "xt_gift_receive");
            viewHolder.tvGiftLast = ResHelper.findViewById(convertView, "xt_gift_last");
            viewHolder.tvGiftCopy = ResHelper.findViewById(convertView, "xt_gift_copy");
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        ImageManagerImpl.with().bind(viewHolder.ivGameIcon, item.getIcon(), ApplicationProvider.getImageDefaultOption());
        // 1 已领取、0未领取
        if (item.getGiftStatus() == 1) {
            // INVISIBLE rather than GONE keeps the hidden button's space in the layout.
            viewHolder.tvGiftReceive.setVisibility(View.INVISIBLE);
            viewHolder.tvGiftCopy.setVisibility(View.VISIBLE);
        } else if (item.getGiftStatus() == 0) {
            viewHolder.tvGiftReceive.setVisibility(View.VISIBLE);
            viewHolder.tvGiftCopy.setVisibility(View.INVISIBLE);
        }


        viewHolder.tvGiftName.setText(item.getName());
        viewHolder.tvGiftContent.setText(item.getContent());
        // Listeners are reattached on every bind so a recycled row reports its current position
        // and item.
        viewHolder.tvGiftReceive.setOnClickListener(v -> {
            if (callback != null) {
                callback.call(Pair.create(position, item));
            }
        });
        // Copies the gift key and shows a toast through the callback passed to plainText.
        viewHolder.tvGiftCopy.setOnClickListener(v ->
                TextHelper.plainText(item.getKey(),
                        () -> ToastHelper.show("成功复制礼包码")));

        SpannableString spanString = new SpannableString("剩余" + item.getNum());
        // Index 2 skips the two-character 剩余 prefix, so only the count is coloured; e.g. num 15
        // gives 剩余15 with characters 2 to 3 coloured.
        spanString.setSpan(new ForegroundColorSpan(Color.parseColor("#fff67940")), 2, spanString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        viewHolder.tvGiftLast.setText(spanString);

        return convertView;
    }

    /**
     * The position form sets status 1 only on the item at that index. An empty list returns early,
     * and a position above the list size returns without notifying.
     */
    public void setGiftReceiveStatus(int position) {
        if (currentList.isEmpty() || currentList.size() < position) {
            return;
        }
        for (int i = 0; i < currentList.size(); i++) {
            if (i == position) {
                currentList.get(i).setGiftStatus(1);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * The id form sets status 1 on every item whose id matches the id of result, so it works
     * without knowing the row's position; an empty list returns early.
     */
    public void setGiftReceiveStatus(GameGiftList result) {
        if (currentList.isEmpty()) {
            return;
        }
        for (int i = 0; i < currentList.size(); i++) {
            if (currentList.get(i).getId() == result.getId()) {
                currentList.get(i).setGiftStatus(1);
            }
        }
        notifyDataSetChanged();
    }

    public static class ViewHolder {
        public ImageView ivGameIcon;
        public TextView tvGiftName;
        public TextView tvGiftContent;
        public TextView tvGiftReceive;
        public TextView tvGiftLast;
        public TextView tvGiftCopy;
    }
}

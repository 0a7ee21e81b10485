/*
 * Lists game gifts page by page in a pull-to-refresh list, lets the user claim a gift from its
 * row, and passes row taps out to the owner. onRefresh and onLoadmore set viewRefreshState.
 * getGameGiftList reads that state to choose the page and, when the reply arrives, to decide
 * whether to replace the rows and the empty view. receiveGift posts a claim for one row and, on
 * success, stores the code on that row's gift and marks the row in the adapter.
 * modifyGameGiftReceiveStatus lets the owner mark a gift as claimed from outside the list.
 */
package com.ixtalor.sdk.ui.game;

import android.util.Pair;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtalor.core.base.BaseFragment;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.util.LogUtil;
import com.ixtalor.core.util.PagingHelper;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.core.util.ViewRefreshState;
import com.ixtalor.core.widget.spring.SimpleFooter;
import com.ixtalor.core.widget.spring.SimpleHeader;
import com.ixtalor.core.widget.spring.SpringView;
import com.ixtalor.sdk.data.api.ClientRequest;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.api.ResultBody;
import com.ixtalor.sdk.data.db.AccountHelper;
import com.ixtalor.sdk.data.model.GameGiftList;
import com.ixtalor.sdk.ui.common.LoadingDialogWrapper;
import com.ixtalor.sdk.ui.game.adapter.GameGiftListAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 游戏礼包列表
 */
public class GameGiftListFragment extends BaseFragment implements SpringView.OnFreshListener {

    /**
     * One instance for the fragment's whole life; it supplies the page number for each request
     * from viewRefreshState.
     */
    private final PagingHelper paging = PagingHelper.create();
    private final GameGiftListAdapter adapter = new GameGiftListAdapter();

    private LoadingDialogWrapper loadingDialog;  // 等待进度框
    private SpringView springView;
    private RelativeLayout layoutNoDataRoot;
    private TextView tvNoData;

    /**
     * Default for the first load, then set by onRefresh or onLoadmore. It is read again when the
     * reply comes back, so a change between a request and its reply alters how that reply is
     * applied.
     */
    private ViewRefreshState viewRefreshState = ViewRefreshState.Default;

    /**
     * Both callbacks are optional and are null-checked before use.
     */
    private Runnable onReceiveGiftCallback;
    private Callback.Callable<GameGiftList> onItemClickCallback;

    public void setOnReceiveGiftCallback(Runnable onReceiveGiftCallback) {
        this.onReceiveGiftCallback = onReceiveGiftCallback;
    }

    public void setOnItemClickCallback(Callback.Callable<GameGiftList> onItemClickCallback) {
        this.onItemClickCallback = onItemClickCallback;
    }

    @Override
    protected String getLayoutResName() {
        return "xt_fragment_game_gift";
    }

    @Override
    protected void initView(View rootView) {
        loadingDialog = LoadingDialogWrapper.create(getActivity());

        layoutNoDataRoot = findViewById(rootView, "xt_layout_no_data_root");
        tvNoData = findViewById(rootView, "xt_tv_no_data");

        springView = findViewById(rootView, "xt_gift_spring_view");
        springView.setListener(this);
        springView.setType(SpringView.Type.FOLLOW);
        springView.setHeader(new SimpleHeader(getActivity()));
        springView.setFooter(new SimpleFooter(getActivity()));

        ListView listView = findViewById(rootView, "xt_gift_list_view");
        listView.setAdapter(adapter);

        // The adapter reports a claim as a Pair of row position and gift, which is split here into
        // receiveGift's two parameters.
        adapter.setOnReceiveGiftCallback(result -> receiveGift(result.first, result.second));
        // A row tap hands that row's gift to onItemClickCallback. With no callback set, the tap
        // does nothing.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            if (onItemClickCallback != null) {
                onItemClickCallback.call(adapter.getItem(position));
            }
        });
    }

    @Override
    protected void initData() {
        getGameGiftList();
    }

    @Override
    public void onRefresh() {
        viewRefreshState = ViewRefreshState.Refresh;
        getGameGiftList();
    }

    @Override
    public void onLoadmore() {
        viewRefreshState = ViewRefreshState.LoadMore;
        getGameGiftList();
    }

    /**
     * Without a token the pull state is still ended, even though no request goes out.
     */
    private void getGameGiftList() {
        String token = AccountHelper.getDefault().getToken();
        if (TextHelper.isEmpty(token)) {
            springView.onFinishFreshAndLoad();
            ToastHelper.show("请先登录");
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        // The page number is whatever paging returns for the current state.
        params.put("page", String.valueOf(paging.getCurrentPage(viewRefreshState)));
        ClientRequest.with().post(
                HostConstants.getGiftList,
                params,
                new Callback.PrepareCallback<String, ResultBody<Pair<Integer, List<GameGiftList>>>>() {
                    @Override
                    public ResultBody<Pair<Integer, List<GameGiftList>>> prepare(String rawResult) throws Throwable {
                        LogUtil.e("礼包列表：" + rawResult);
                        // GameGiftList.format returns a Pair whose second item is the gift list;
                        // onSuccess ignores the first item.
                        return GameGiftList.format(rawResult);
                    }

                    @Override
                    public void onSuccess(ResultBody<Pair<Integer, List<GameGiftList>>> result) {
                        springView.onFinishFreshAndLoad();

                        if (result.getCode() == 1) {
                            List<GameGiftList> data = result.getData().second;

                            // Default and Refresh both count as a refresh; only LoadMore passes
                            // false, telling the adapter this page is not the first.
                            boolean isRefresh = viewRefreshState != ViewRefreshState.LoadMore;
                            adapter.setDataChanged(data, isRefresh);

                            // Only a refresh switches between the list and the empty view. On an
                            // empty refresh tvNoData keeps the text it already has, which may be
                            // the network-error text set by an earlier onError.
                            if (isRefresh) {
                                if (!data.isEmpty()) {
                                    layoutNoDataRoot.setVisibility(View.GONE);
                                    springView.setVisibility(View.VISIBLE);
                                } else {
                                    layoutNoDataRoot.setVisibility(View.VISIBLE);
                                    springView.setVisibility(View.GONE);
                                }
                            }
                        } else {
                            ToastHelper.show(result.getMsg());
                        }
                    }


                    @Override
                    public void onError(Throwable throwable, boolean onCallback) {
                        springView.onFinishFreshAndLoad();
                        LogUtil.e(throwable.getMessage());
                        // A failed load-more keeps the rows already shown. Any other failure
                        // replaces the list with the network-error text.
                        if (viewRefreshState != ViewRefreshState.LoadMore) {
                            layoutNoDataRoot.setVisibility(View.VISIBLE);
                            springView.setVisibility(View.GONE);
                            tvNoData.setText("网络异常");
                        }
                    }
                });
    }

    /**
     * Claims one gift. position names the row to mark, and giftList supplies the id sent as
     * gift_id. Without a token only a toast is shown.
     */
    private void receiveGift(int position, GameGiftList giftList) {
        String token = AccountHelper.getDefault().getToken();
        if (TextHelper.isEmpty(token)) {
            ToastHelper.show("请先登录");
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("gift_id", String.valueOf(giftList.getId()));
        // Dismissed in both onSuccess and onError, so each finished claim closes it.
        loadingDialog.show();
        ClientRequest.with().post(
                HostConstants.getGiftCode,
                params,
                new Callback.PrepareCallback<String, ResultBody<String>>() {
                    @Override
                    public ResultBody<String> prepare(String rawResult) throws Throwable {
                        LogUtil.e("领取礼包：" + rawResult);
                        JSONObject json = new JSONObject(rawResult);
                        int code = json.optInt("code");
                        String msg = json.optString("msg");
                        // The code is "data" itself when it is text, or its "key" when it is a
                        // JSON object; without "data" the result has a code and message only.
                        if (json.has("data") && !json.isNull("data")) {
                            JSONObject data = json.optJSONObject("data");
                            // For {"code":1,"data":"ABC"}, optJSONObject gives null, so key
                            // becomes "ABC". For {"code":1,"data":{"key":"ABC"}}, key is also
                            // "ABC".
                            String key = data != null ? data.optString("key") : json.optString("data");
                            return ResultBody.create(key, code, msg);
                        }
                        return ResultBody.create(code, msg);
                    }

                    @Override
                    public void onSuccess(ResultBody<String> result) {
                        loadingDialog.dismiss();
                        if (result.getCode() == 1) {
                            // Stores the code on the gift object from the adapter callback before
                            // the row is marked. The dialog then shows the code, and the owner's
                            // callback runs last.
                            giftList.setKey(result.getData());
                            adapter.setGiftReceiveStatus(position);
                            GameGiftReceiveDialog.getInstance(getChildFragmentManager(), result.getData());
                            if (onReceiveGiftCallback != null) {
                                onReceiveGiftCallback.run();
                            }
                        } else {
                            ToastHelper.show(result.getMsg());
                        }
                    }


                    @Override
                    public void onError(Throwable throwable, boolean onCallback) {
                        ToastHelper.show("网络异常");
                        LogUtil.e(throwable.getMessage());
                        loadingDialog.dismiss();
                    }
                });
    }

    /**
     * Marks a gift as claimed by passing the gift object to the adapter rather than a row
     * position, for callers that hold a gift but not its row.
     */
    public void modifyGameGiftReceiveStatus(GameGiftList gameGiftList) {
        adapter.setGiftReceiveStatus(gameGiftList);
    }
}

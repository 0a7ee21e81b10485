/*
 * Shows a paged list of trade listings for the logged-in account inside a pull-to-refresh
 * SpringView and sends the user to an external app to view them. initData, onRefresh and
 * onLoadmore all call getGameTradeList; the last two set viewRefreshState first. That state picks
 * the page and decides whether results replace or extend the adapter's rows. Row taps and the
 * open-app button both go through a confirm dialog first.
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
import com.ixtalor.sdk.data.api.Constant;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.api.ResultBody;
import com.ixtalor.sdk.data.db.AccountHelper;
import com.ixtalor.sdk.data.model.GameTradeList;
import com.ixtalor.sdk.ui.common.MsgAlertDialog;
import com.ixtalor.sdk.ui.game.adapter.GameTradeListAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameTradeListFragment extends BaseFragment implements SpringView.OnFreshListener {

    private final PagingHelper paging = PagingHelper.create();
    private final GameTradeListAdapter adapter = new GameTradeListAdapter();
    private RelativeLayout layoutNoDataRoot;
    private TextView tvNoData;
    private SpringView springView;

    /**
     * Stays at whichever of Refresh or LoadMore was set last until the next gesture changes it.
     */
    private ViewRefreshState viewRefreshState = ViewRefreshState.Default;

    @Override
    protected String getLayoutResName() {
        return "xt_fragment_game_trade";
    }

    @Override
    protected void initView(View view) {
        layoutNoDataRoot = findViewById(view, "xt_layout_no_data_root");
        tvNoData = findViewById(view, "xt_tv_no_data");
        springView = findViewById(view, "xt_transaction_spring_view");
        springView.setListener(this);
        springView.setType(SpringView.Type.FOLLOW);
        springView.setHeader(new SimpleHeader(getActivity()));
        springView.setFooter(new SimpleFooter(getActivity()));

        ListView listView = findViewById(view, "xt_transaction_list_view");
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, itemView, position, id) -> {
            GameTradeList item = adapter.getItem(position);
            showConfirmDialog(item.getId(), item.getOrderNumber());
        });

        TextView tvOpenAPP = findViewById(view, "game_trade_open_app");
        tvOpenAPP.setOnClickListener(v -> {
            // Id 0 with an empty order number sends showConfirmDialog to the home page route.
            showConfirmDialog(0,"");
        });
    }

    @Override
    protected void initData() {
        getGameTradeList();
    }

    @Override
    public void onRefresh() {
        viewRefreshState = ViewRefreshState.Refresh;
        getGameTradeList();
    }

    @Override
    public void onLoadmore() {
        viewRefreshState = ViewRefreshState.LoadMore;
        getGameTradeList();
    }

    private void getGameTradeList() {
        String token = AccountHelper.getDefault().getToken();
        if (TextHelper.isEmpty(token)) {
            // No token means no request is sent, but the refresh indicator still has to be stopped
            // or it would keep spinning.
            springView.onFinishFreshAndLoad();
            //提示
            ToastHelper.show("请先登录");
            return;
        }

        Map<String, String> map = new HashMap<>();
        map.put("token", token);
        // The page index comes from the paging helper for the current state, so refresh and
        // load-more can request different pages.
        map.put("page", String.valueOf(paging.getCurrentPage(viewRefreshState)));
        ClientRequest.with().post(HostConstants.getTransactionBannerDetil, map, new Callback.PrepareCallback<String, ResultBody<Pair<Integer, List<GameTradeList>>>>() {
            @Override
            public ResultBody<Pair<Integer, List<GameTradeList>>> prepare(String rawResult) throws Throwable {
                LogUtil.e("交易列表："+rawResult);
                // Runs on the raw response before onSuccess; the Pair's second value is the row
                // list.
                return GameTradeList.format(rawResult);
            }

            @Override
            public void onSuccess(ResultBody<Pair<Integer, List<GameTradeList>>> result) {
                springView.onFinishFreshAndLoad();
                // Only code 1 counts as success; otherwise the server message is shown as a toast
                // and the rows on screen stay unchanged.
                if (result.getCode() != 1) {
                    ToastHelper.show(result.getMsg());
                    return;
                }

                List<GameTradeList> gameTradeLists = result.getData().second;
                // Default and Refresh replace the rows, while LoadMore appends: 10 rows plus a
                // load-more page of 10 gives 20.
                boolean isRefresh = viewRefreshState != ViewRefreshState.LoadMore;
                adapter.setDataChanged(gameTradeLists, isRefresh);
                // An empty load-more page leaves the rows and panels as they are; only a replacing
                // load can show the empty panel.
                if (isRefresh) {
                    if (!gameTradeLists.isEmpty()) {
                        layoutNoDataRoot.setVisibility(View.GONE);
                        springView.setVisibility(View.VISIBLE);
                    } else {
                        layoutNoDataRoot.setVisibility(View.VISIBLE);
                        springView.setVisibility(View.GONE);
                        tvNoData.setText("暂无上架商品");
                    }
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                springView.onFinishFreshAndLoad();
                LogUtil.e(ex.getMessage());
                // A failed load-more keeps the rows already shown; a failed first load or refresh
                // swaps in the network error panel.
                if (viewRefreshState != ViewRefreshState.LoadMore) {
                    layoutNoDataRoot.setVisibility(View.VISIBLE);
                    springView.setVisibility(View.GONE);
                    tvNoData.setText("网络异常");
                }
            }
        });
    }

    private void showConfirmDialog(int id,String orderNumber) {
        new MsgAlertDialog.Builder().setTitle("提示").setMessage("前往APP查看该商品").setOnConfirmListener(v -> {
            // An empty order number opens the home page with tabstate=2; otherwise the
            // commodity-details page gets the id and order number, e.g. id 7 and A1 append
            // &order_id=7&ordernumber=A1.
            if (TextHelper.isEmpty(orderNumber)){
                Constant.start3011APP(getActivity(),String.format(Constant.APP_AUTH_URL, Constant.HOME_PAGE) + "&tabstate=2");
            }else {
                Constant.start3011APP(getActivity(),String.format(Constant.APP_AUTH_URL, Constant.COMMODITY_DETAILS) + "&order_id=" + id + "&ordernumber=" + orderNumber);
            }
        }).show(getChildFragmentManager());
    }
}

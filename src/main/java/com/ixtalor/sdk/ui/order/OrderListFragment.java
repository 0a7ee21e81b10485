/*
 * Shows the signed-in user's order history as a paged, pull-to-refresh list, and opens an order's
 * detail on top of it in a child container. Every load path (first display, pull down, pull up,
 * return from detail) sets viewRefreshState and then calls getOrderList. getOrderList posts the
 * request, and the reply either replaces or appends adapter rows. The same state field picks the
 * page number and decides whether the empty or network-error panel may replace the list, so it
 * must be set before each request. A hint banner that can be closed for the day keeps its close
 * date in preferences.
 */
package com.ixtalor.sdk.ui.order;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtalor.core.base.BaseFragment;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.util.DateHelper;
import com.ixtalor.core.util.LogUtil;
import com.ixtalor.core.util.PagingHelper;
import com.ixtalor.core.util.PreferencesHelper;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.core.util.ViewRefreshState;
import com.ixtalor.core.widget.MaterialToolBar;
import com.ixtalor.core.widget.spring.SimpleFooter;
import com.ixtalor.core.widget.spring.SimpleHeader;
import com.ixtalor.core.widget.spring.SpringView;
import com.ixtalor.sdk.data.api.ClientRequest;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.api.ResultBody;
import com.ixtalor.sdk.data.db.AccountHelper;
import com.ixtalor.sdk.data.model.OrderList;
import com.ixtalor.sdk.ui.order.adapter.OrderListAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrderListFragment extends BaseFragment implements SpringView.OnFreshListener {

    /**
     * Works out the page number to request from viewRefreshState when getOrderList runs.
     */
    private final PagingHelper paging = PagingHelper.create();
    private final OrderListAdapter adapter = new OrderListAdapter();
    /**
     * Kind of load in flight; it is read again when the reply arrives, so if loads overlap the
     * value set last is the one the reply sees.
     */
    private ViewRefreshState viewRefreshState = ViewRefreshState.Default;

    private FrameLayout containerView;
    private RelativeLayout layoutNoDataRoot;
    private TextView tvNoData;
    private SpringView springView;

    /**
     * Run when the toolbar's navigation icon is tapped; while it is null the tap does nothing.
     */
    private Runnable onBackCallback;

    public void setOnBackCallback(Runnable onBackCallback) {
        this.onBackCallback = onBackCallback;
    }

    @Override
    protected String getLayoutResName() {
        return "xt_fragment_order_list";
    }

    @Override
    protected void initView(View view) {
        MaterialToolBar toolBar = findViewById(view, "order_list_toolbar");
        toolBar.setTitleSize(16f);
        toolBar.setTitleCentered(false);
        toolBar.setNavigationOnClickListener(v -> {
            if (onBackCallback != null) onBackCallback.run();
        });
        // Child container that hosts OrderDetailFragment over the list; it is hidden again when
        // the detail goes back.
        containerView = findViewById(view, "order_container");
        layoutNoDataRoot = findViewById(view, "xt_layout_no_data_root");
        tvNoData = findViewById(view, "xt_tv_no_data");
        ImageView iv_close_cop_hint = findViewById(view, "xt_iv_close_cop_hint");
        RelativeLayout rl_cop_hint = findViewById(view, "xt_rl_cop_hint");
        springView = findViewById(view, "xt_recharge_spinner");
        // This fragment receives the pull-down (onRefresh) and pull-up (onLoadmore) events.
        springView.setListener(this);
        springView.setType(SpringView.Type.FOLLOW);
        springView.setHeader(new SimpleHeader(getActivity()));
        springView.setFooter(new SimpleFooter(getActivity()));

        // The preference holds the yyyy-MM-dd date on which the hint was last closed. The banner
        // stays hidden only on that same day, so closing it today brings it back tomorrow, and an
        // empty value means it was never closed.
        String cop_hint = PreferencesHelper.getDefault().getString("order_cop_hint", "");
        if (TextHelper.isEmpty(cop_hint)) {
            rl_cop_hint.setVisibility(View.VISIBLE);
        } else {
            String currentDate = DateHelper.formatDate(System.currentTimeMillis(), "yyyy-MM-dd");
            if (cop_hint.equals(currentDate)) {
                rl_cop_hint.setVisibility(View.GONE);
            } else {
                rl_cop_hint.setVisibility(View.VISIBLE);
            }
        }

        // Closing stores today's date, which the check above compares against on later openings.
        iv_close_cop_hint.setOnClickListener(v -> {
            PreferencesHelper.getDefault().put("order_cop_hint", DateHelper.formatDate(System.currentTimeMillis(), "yyyy-MM-dd"));
            rl_cop_hint.setVisibility(View.GONE);
        });

        ListView listView = findViewById(view, "xt_recharge_list_view");
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view1, position, id) -> {
            // Clearing the container first leaves only the new detail fragment's views in it
            // before the replace transaction.
            containerView.removeAllViews();
            containerView.setVisibility(View.VISIBLE);
            OrderDetailFragment fragment = new OrderDetailFragment();
            String orderNo = adapter.getItem(position).getOrderNumber();
            fragment.setArguments(OrderDetailFragment.toBundle(orderNo));
            getChildFragmentManager().beginTransaction().replace(containerView.getId(), fragment).commit();
            // On back, the detail is hidden and the list is reloaded with state Append. Append is
            // not LoadMore, so the reply replaces all rows rather than adding to them.
            fragment.setOnBackCallback(() -> {
                containerView.removeAllViews();
                containerView.setVisibility(View.GONE);
                viewRefreshState = ViewRefreshState.Append;
                getOrderList();
            });
        });
    }

    @Override
    protected void initData() {

        // The first load runs with state Default, which also replaces rows and may show the empty
        // panel.
        getOrderList();
    }

    @Override
    public void onRefresh() {
        // Pull down: the reply replaces the current rows.
        viewRefreshState = ViewRefreshState.Refresh;
        getOrderList();
    }

    @Override
    public void onLoadmore() {
        // Pull up: the only state whose reply appends rows.
        viewRefreshState = ViewRefreshState.LoadMore;
        getOrderList();
    }

    private void getOrderList() {
        String token = AccountHelper.getDefault().getToken();
        String uid = AccountHelper.getDefault().getUid();
        // Without both a token and a uid no request is sent. The spinner is still stopped so the
        // pull gesture does not stay open, and a toast asks the user to log in.
        if (TextHelper.isEmpty(token) || TextHelper.isEmpty(uid)) {
            springView.onFinishFreshAndLoad();
            ToastHelper.show("请先登录");
            return;
        }
        Map<String, String> map = new HashMap<>();
        map.put("token", token);
        map.put("user_play", uid);
        // The token, the uid and a fixed order_type of "1" make up the request body.
        map.put("order_type", "1");

        // The page number comes from the paging helper given the current state, so the state must
        // be set before this call.
        int currentPage = paging.getCurrentPage(viewRefreshState);
        map.put("page", String.valueOf(currentPage));

        ClientRequest.with().post(HostConstants.getSpendOrder, map, new Callback.PrepareCallback<String, ResultBody<List<OrderList>>>() {
            @Override
            public ResultBody<List<OrderList>> prepare(String rawResult) throws Throwable {
                // Turns the raw response text into a result that wraps the order list.
                return OrderList.format(rawResult);
            }

            @Override
            public void onSuccess(ResultBody<List<OrderList>> result) {
                // The spinner is stopped first on every reply, whatever its code.
                springView.onFinishFreshAndLoad();
                if (result.getCode() == 1) {
                    List<OrderList> resultList = result.getData();
                    // Only a pull-up load appends; Default, Refresh and Append all replace. For
                    // example, a Refresh that returns three orders leaves exactly three rows.
                    boolean isClearAll = viewRefreshState != ViewRefreshState.LoadMore;
                    adapter.setDataChanged(resultList, isClearAll);
                    // The empty-panel choice is made only on replacing loads, so an empty pull-up
                    // page keeps the rows already shown.
                    if (isClearAll) {
                        if (!resultList.isEmpty()) {
                            layoutNoDataRoot.setVisibility(View.GONE);
                            springView.setVisibility(View.VISIBLE);
                        } else {
                            layoutNoDataRoot.setVisibility(View.VISIBLE);
                            springView.setVisibility(View.GONE);
                            tvNoData.setText("暂无订单记录");
                        }
                    }
                } else {
                    // A code other than 1 leaves the list unchanged and shows the server's
                    // message.
                    ToastHelper.show(result.getMsg());
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                springView.onFinishFreshAndLoad();
                LogUtil.e(ex.getMessage());
                // The error panel replaces the list only on a non-append load; a failed pull-up
                // keeps the current rows.
                if (viewRefreshState != ViewRefreshState.LoadMore) {
                    layoutNoDataRoot.setVisibility(View.VISIBLE);
                    springView.setVisibility(View.GONE);
                    tvNoData.setText("网络异常");
                }
            }
        });
    }
}

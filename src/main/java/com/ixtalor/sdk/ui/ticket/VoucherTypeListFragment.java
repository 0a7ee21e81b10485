/*
 * Shows one tab of the user's vouchers, filtered by the TicketType passed in the fragment
 * arguments, in a ListView wrapped by a pull-to-refresh SpringView. initView wires the views and
 * adapter, then initData reads the type and issues the first request. Pull-down and pull-up call
 * onRefresh and onLoadmore, which set viewRefreshState before making the same getVoucherList
 * request. The response either replaces or appends adapter rows depending on that state. On a
 * replacing load it also switches between the list and the no-data panel.
 */
package com.ixtalor.sdk.ui.ticket;

import android.os.Bundle;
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
import com.ixtalor.sdk.data.model.TicketType;
import com.ixtalor.sdk.data.model.VoucherList;
import com.ixtalor.sdk.ui.ticket.adapter.VoucherListAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VoucherTypeListFragment extends BaseFragment implements SpringView.OnFreshListener {

    /**
     * Bundle key holding the enum constant's name; initData turns it back with valueOf, so the
     * stored string must match a TicketType constant exactly.
     */
    private final static String EXTRA_VOUCHER_TYPE = "voucher_type";

    private RelativeLayout layoutNoDataRoot;
    private TextView tvNoData;
    private SpringView xt_voucher_spring;
    private final PagingHelper paging = PagingHelper.create();
    private final VoucherListAdapter adapter = new VoucherListAdapter();
    private TicketType type;
    /**
     * Decides whether the next response replaces or appends rows, and is handed to the paging
     * helper to pick the page. It starts at Default, which is treated like a refresh, so the first
     * load from initData clears the list.
     */
    private ViewRefreshState viewRefreshState = ViewRefreshState.Default;

    /**
     * Stores the type by its name; a fragment created without these arguments falls back to UNUSED
     * in initData.
     */
    public static VoucherTypeListFragment getDefault(TicketType mode) {
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_VOUCHER_TYPE, mode.name());
        VoucherTypeListFragment fragment = new VoucherTypeListFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected String getLayoutResName() {
        return "xt_fragment_voucher_type_list";
    }

    @Override
    protected void initView(View view) {
        this.layoutNoDataRoot = findViewById(view, "xt_layout_no_data_root");
        this.tvNoData = findViewById(view, "xt_tv_no_data");
        this.xt_voucher_spring = findViewById(view, "xt_voucher_spring");
        // Registers this fragment for the onRefresh and onLoadmore callbacks.
        this.xt_voucher_spring.setListener(this);
        this.xt_voucher_spring.setType(SpringView.Type.FOLLOW);
        this.xt_voucher_spring.setHeader(new SimpleHeader(getActivity()));
        this.xt_voucher_spring.setFooter(new SimpleFooter(getActivity()));
        ListView xt_voucher_list = findViewById(view, "xt_voucher_list");
        xt_voucher_list.setAdapter(adapter);
    }

    @Override
    protected void initData() {
        // With no arguments the default below applies; an unknown stored name would make valueOf
        // throw IllegalArgumentException.
        Bundle bundle = getArguments() != null ? getArguments() : Bundle.EMPTY;
        String typeName = bundle.getString(EXTRA_VOUCHER_TYPE, TicketType.UNUSED.name());
        this.type = TicketType.valueOf(typeName);
        // The adapter needs the type before it draws any row, since its getView switches on it.
        adapter.setType(type);
        getVoucherList();
    }

    @Override
    public void onRefresh() {
        viewRefreshState = ViewRefreshState.Refresh;
        getVoucherList();
    }

    @Override
    public void onLoadmore() {
        viewRefreshState = ViewRefreshState.LoadMore;
        getVoucherList();
    }

    /**
     * Every exit path, including the missing-token return, calls onFinishFreshAndLoad so the
     * header or footer animation stops.
     */
    private void getVoucherList() {
        AccountHelper account = AccountHelper.getDefault();
        String token = account.getToken();
        // Without a token no request is sent and the rows already shown stay as they are.
        if (TextHelper.isEmpty(token)) {
            xt_voucher_spring.onFinishFreshAndLoad();
            ToastHelper.show("请先登录");
            return;
        }
        Map<String, String> map = new HashMap<>();
        map.put("token", token);
        // The server receives the enum's mode field, not its name.
        map.put("type", String.valueOf(type.mode));
        map.put("page", String.valueOf(paging.getCurrentPage(viewRefreshState)));
        ClientRequest.with().post(HostConstants.getMyVoucher, map, new Callback.PrepareCallback<String, ResultBody<List<VoucherList>>>() {
            @Override
            public ResultBody<List<VoucherList>> prepare(String rawResult) throws Throwable {
                return VoucherList.format(rawResult);
            }

            @Override
            public void onSuccess(ResultBody<List<VoucherList>> result) {
                xt_voucher_spring.onFinishFreshAndLoad();
                // A code other than 1 is ignored: the rows, the visibility and the message are all
                // left unchanged.
                if (result.getCode() == 1) {
                    List<VoucherList> voucherList = result.getData();
                    // Default and Refresh both count as refresh, so rows are replaced. With 10
                    // rows shown, a LoadMore page of 10 gives 20, while a Refresh returning 3
                    // gives 3.
                    boolean refresh = viewRefreshState != ViewRefreshState.LoadMore;
                    adapter.setDataChanged(voucherList, refresh);
                    // The empty-state switch only happens on a replacing load; an empty LoadMore
                    // page simply adds nothing.
                    if (refresh) {
                        if (!voucherList.isEmpty()) {
                            xt_voucher_spring.setVisibility(View.VISIBLE);
                            layoutNoDataRoot.setVisibility(View.GONE);
                        } else {
                            xt_voucher_spring.setVisibility(View.GONE);
                            layoutNoDataRoot.setVisibility(View.VISIBLE);
                            tvNoData.setText("暂无可用优惠券");
                        }
                    }
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                xt_voucher_spring.onFinishFreshAndLoad();
                LogUtil.e(ex.getMessage());
                // A failed load-more keeps the rows already shown; a failed first load or refresh
                // hides the list and shows the no-data panel with an error text.
                if (viewRefreshState != ViewRefreshState.LoadMore) {
                    xt_voucher_spring.setVisibility(View.GONE);
                    layoutNoDataRoot.setVisibility(View.VISIBLE);
                    tvNoData.setText("网络异常");
                }
            }
        });
    }
}

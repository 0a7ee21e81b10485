/*
 * Lists coupons of one TicketType in a ListView inside a pull-to-refresh SpringView, loading them
 * a page at a time. getDefault stores the type's enum name in the arguments, and initData reads it
 * back, passes it to the adapter and starts the first load. A pull down or pull up first sets
 * viewRefreshState and then calls getCouponList. That state picks the page number through
 * PagingHelper, and on reply it decides whether rows are replaced or appended. On a first load or
 * a refresh, an empty result or a network error swaps the list for a message.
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
import com.ixtalor.sdk.data.model.CouponList;
import com.ixtalor.sdk.data.model.TicketType;
import com.ixtalor.sdk.ui.ticket.adapter.CouponListAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CouponTypeListFragment extends BaseFragment implements SpringView.OnFreshListener {
    /**
     * Argument key for TicketType.name(); initData turns it back into the enum with
     * TicketType.valueOf.
     */
    private static final String EXTRA_COUPON_TYPE = "coupon_type";
    private RelativeLayout layoutNoDataRoot;
    private TextView tvNoData;
    private SpringView xt_voucher_spring;

    private TicketType type;
    /**
     * Supplies the page number sent with each request, derived from viewRefreshState.
     */
    private final PagingHelper paging = PagingHelper.create();

    private final CouponListAdapter adapter = new CouponListAdapter();

    /**
     * Starts as Default so the first load in initData is handled like a refresh. onRefresh and
     * onLoadmore overwrite it before each request, and the callbacks read it when the reply
     * arrives.
     */
    private ViewRefreshState viewRefreshState = ViewRefreshState.Default;

    /**
     * The type travels as a name string in the fragment arguments, which Android restores along
     * with the fragment.
     */
    public static CouponTypeListFragment getDefault(TicketType mode) {
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_COUPON_TYPE, mode.name());
        CouponTypeListFragment fragment = new CouponTypeListFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected String getLayoutResName() {
        return "xt_fragment_coupon_type_list";
    }

    @Override
    protected void initView(View rootView) {
        layoutNoDataRoot = findViewById(rootView, "xt_layout_no_data_root");
        tvNoData = findViewById(rootView, "xt_tv_no_data");

        xt_voucher_spring = findViewById(rootView, "xt_voucher_spring");
        xt_voucher_spring.setListener(this);
        xt_voucher_spring.setType(SpringView.Type.FOLLOW);
        xt_voucher_spring.setHeader(new SimpleHeader(getActivity()));
        xt_voucher_spring.setFooter(new SimpleFooter(getActivity()));

        ListView xt_voucher_list = findViewById(rootView, "xt_voucher_list");
        xt_voucher_list.setAdapter(adapter);
    }

    @Override
    protected void initData() {
        // With no arguments an empty bundle is used, so the type falls back to UNUSED; a name that
        // is not a TicketType constant makes valueOf throw IllegalArgumentException.
        Bundle bundle = getArguments() != null ? getArguments() : Bundle.EMPTY;
        String typeName = bundle.getString(EXTRA_COUPON_TYPE, TicketType.UNUSED.name());
        this.type = TicketType.valueOf(typeName);
        adapter.setType(type);
        getCouponList();
    }

    @Override
    public void onRefresh() {
        viewRefreshState = ViewRefreshState.Refresh;
        getCouponList();
    }

    @Override
    public void onLoadmore() {
        viewRefreshState = ViewRefreshState.LoadMore;
        getCouponList();
    }

    private void getCouponList() {
        String token = AccountHelper.getDefault().getToken();
        if (TextHelper.isEmpty(token)) {
            // Ends any running pull animation before returning, so the header or footer does not
            // keep spinning when there is no token.
            xt_voucher_spring.onFinishFreshAndLoad();
            ToastHelper.show("请先登录");
            return;
        }
        Map<String, String> map = new HashMap<>();
        map.put("token", token);
        // Sends the type's mode value, not its enum name.
        map.put("type", String.valueOf(type.mode));
        map.put("page", String.valueOf(paging.getCurrentPage(viewRefreshState)));
        ClientRequest.with()
                .post(HostConstants.getMyCoupon, map, new Callback.PrepareCallback<String, ResultBody<List<CouponList>>>() {
                    @Override
                    public ResultBody<List<CouponList>> prepare(String response) throws Throwable {
                        return CouponList.format(response);
                    }

                    @Override
                    public void onSuccess(ResultBody<List<CouponList>> result) {
                        // Stops the pull animation for every reply, including replies whose code
                        // is not 1.
                        xt_voucher_spring.onFinishFreshAndLoad();
                        int code = result.getCode();
                        if (code != 1) {
                            return;
                        }
                        List<CouponList> couponList = result.getData();
                        // True for Default and Refresh and false only for LoadMore; it tells
                        // adapter.setDataChanged which kind of load this was.
                        boolean isRefresh = (viewRefreshState != ViewRefreshState.LoadMore);
                        adapter.setDataChanged(couponList, isRefresh);
                        // After a load-more, the list or no-data view is left as it is, so an
                        // empty extra page does not hide the rows already shown.
                        if (!isRefresh) {
                            return;
                        }
                        if (couponList.isEmpty()) {
                            xt_voucher_spring.setVisibility(View.GONE);
                            layoutNoDataRoot.setVisibility(View.VISIBLE);
                            tvNoData.setText("暂无可用优惠券");
                        } else {
                            xt_voucher_spring.setVisibility(View.VISIBLE);
                            layoutNoDataRoot.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        xt_voucher_spring.onFinishFreshAndLoad();
                        LogUtil.e(ex.getMessage());
                        // A failed load-more keeps the rows already shown; only a failed first
                        // load or refresh replaces the list with the "网络异常" message.
                        if (viewRefreshState == ViewRefreshState.LoadMore){
                            return;
                        }
                        xt_voucher_spring.setVisibility(View.GONE);
                        layoutNoDataRoot.setVisibility(View.VISIBLE);
                        tvNoData.setText("网络异常");
                    }
                });
    }
}

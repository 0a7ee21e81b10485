/*
 * Shows a wallet screen with the balance and welfare-coin figures from one request and a paged,
 * filterable list of wallet records from another, inside a pull-to-refresh list. initData runs
 * both requests. Pull-down, pull-up and picking a filter in the popup each set viewRefreshState
 * before calling getWalletRecordList, and that state decides both the page number sent and whether
 * the adapter's rows are replaced or added to. The welfare description, real-name form and
 * recharge screen are placed as child fragments into one container view, which is shown on open
 * and hidden again by each child's back callback. The filter popup's open state lives in
 * isShowPopwind and popWnd, which the click toggle, the dismiss listener and dismissFilterWindow
 * keep in step.
 */
package com.ixtalor.sdk.ui.wallet;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtalor.core.base.BaseFragment;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.util.LogUtil;
import com.ixtalor.core.util.PagingHelper;
import com.ixtalor.core.util.ResHelper;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.core.util.ViewHelper;
import com.ixtalor.core.util.ViewRefreshState;
import com.ixtalor.core.widget.MaterialToolBar;
import com.ixtalor.core.widget.spring.SimpleFooter;
import com.ixtalor.core.widget.spring.SimpleHeader;
import com.ixtalor.core.widget.spring.SpringView;
import com.ixtalor.sdk.data.api.ClientRequest;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.api.ResultBody;
import com.ixtalor.sdk.data.db.AccountHelper;
import com.ixtalor.sdk.data.model.Account;
import com.ixtalor.sdk.data.model.WalletDetail;
import com.ixtalor.sdk.data.model.WalletRecordList;
import com.ixtalor.sdk.ui.account.RealNameAuthFragment;
import com.ixtalor.sdk.ui.wallet.adapter.WalletDetailsAdapter;
import com.ixtalor.sdk.ui.wallet.adapter.WalletRecordTypeAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WalletFragment extends BaseFragment implements SpringView.OnFreshListener {

    private TextView balanceView;
    private TextView welfareCoinView;
    private TextView tvCondition;
    private SpringView springView;
    private RelativeLayout layoutNoDataRoot;
    private TextView tvNoData;
    private FrameLayout containerView;

    /**
     * Run when the toolbar's navigation button is pressed. It may be null, in which case the
     * button only closes the filter popup.
     */
    private Runnable onBackCallback;
    /**
     * Last successful wallet-detail result. It is null until the first detail request succeeds,
     * and its money value is handed to the recharge screen.
     */
    private WalletDetail walletDetail;
    /**
     * Turns viewRefreshState into the page number sent with each record request.
     */
    private final PagingHelper paging = PagingHelper.create();
    private final WalletDetailsAdapter adapter = new WalletDetailsAdapter();
    private final WalletRecordTypeAdapter filterAdapter = new WalletRecordTypeAdapter();
    /**
     * Record-type filter sent as the "code" parameter. It starts as "all" and is replaced by the
     * second value of the pair picked in the filter popup.
     */
    private String code = "all";
    /**
     * Set just before each record request and read again in that request's callbacks to tell a
     * load-more from a replace. A second request started before the first returns changes it for
     * both.
     */
    private ViewRefreshState viewRefreshState = ViewRefreshState.Default;
    /**
     * True while the filter popup is open.
     */
    private boolean isShowPopwind = false;
    private PopupWindow popWnd;

    public void setOnBackCallback(Runnable onBackCallback) {
        this.onBackCallback = onBackCallback;
    }

    @Override
    protected String getLayoutResName() {
        return "xt_fragment_wallet";
    }

    @Override
    protected void initView(View view) {
        MaterialToolBar toolBar = findViewById(view, "wallet_toolbar");
        toolBar.setTitleSize(16);
        toolBar.setTitleCentered(false);
        toolBar.setNavigationOnClickListener(v -> {
            if (onBackCallback != null)
                onBackCallback.run();
            dismissFilterWindow();
        });

        containerView = findViewById(view, "wallet_container");
        balanceView = findViewById(view, "xt_tv_over");
        welfareCoinView = findViewById(view, "xt_tv_welfare_coin");
        tvCondition = findViewById(view, "xt_tv_condition");

        springView = findViewById(view, "xt_wallet_spring");
        springView.setListener(this);
        springView.setType(SpringView.Type.FOLLOW);
        springView.setHeader(new SimpleHeader(getActivity()));
        springView.setFooter(new SimpleFooter(getActivity()));

        ListView listView = findViewById(view, "xt_wallet_list");
        listView.setAdapter(adapter);

        layoutNoDataRoot = findViewById(view, "xt_layout_no_data_root");
        tvNoData = findViewById(view, "xt_tv_no_data");

        // Toggles the filter popup. The arrow icon on the condition text points up while the popup
        // is open and down while it is closed.
        tvCondition.setOnClickListener(v -> {
            if (isShowPopwind) {
                isShowPopwind = false;
                if (popWnd != null) {
                    // Dismissing also fires the listener set in showFilterWindow, which clears the
                    // same flag and resets the same icon, so the end state is the same either way.
                    popWnd.dismiss();
                }
                setTextDrawable(getDrawable("xt_wallet_down"), tvCondition);
            } else {
                isShowPopwind = true;
                showFilterWindow(tvCondition);
                setTextDrawable(getDrawable("xt_wallet_up"), tvCondition);
            }
        });

        // The old container content is removed first, so only one child screen sits there at a
        // time, and the back callback hides the container again.
        welfareCoinView.setOnClickListener(v -> {
            dismissFilterWindow();
            containerView.removeAllViews();
            containerView.setVisibility(View.VISIBLE);
            WelfareDescriptionFragment fragment = new WelfareDescriptionFragment();
            getChildFragmentManager().beginTransaction().replace(containerView.getId(), fragment).commit();
            fragment.setOnBackCallback(() -> {
                containerView.removeAllViews();
                containerView.setVisibility(View.GONE);
            });
        });

        // Checks run in order: a login token must exist, then both a real name and an ID card
        // number. If either of the last two is missing, the real-name form opens instead of the
        // recharge screen.
        ViewHelper.setSingleClick(findViewById(view, "xt_tv_pay"), v -> {
            dismissFilterWindow();
            Account account = AccountHelper.getDefault().getAccount();
            if (account == null || TextHelper.isEmpty(account.getToken())) {
                ToastHelper.show("请先登录");
                return;
            }
            if (TextHelper.isEmpty(account.getRealName()) || TextHelper.isEmpty(account.getIdCard())) {
                ToastHelper.show("请先填写实名认证");
                containerView.removeAllViews();
                containerView.setVisibility(View.VISIBLE);
                RealNameAuthFragment fragment = new RealNameAuthFragment();
                getChildFragmentManager().beginTransaction().replace(containerView.getId(), fragment).commit();
                fragment.setOnBackCallback(() -> {
                    containerView.removeAllViews();
                    containerView.setVisibility(View.GONE);
                });
                return;
            }
            containerView.removeAllViews();
            containerView.setVisibility(View.VISIBLE);
            WalletRechargeFragment fragment = new WalletRechargeFragment();
            // If no wallet detail has loaded yet, null is passed as the current money.
            Bundle bundle = WalletRechargeFragment.toBundle(walletDetail != null ? walletDetail.getMoney() : null);
            fragment.setArguments(bundle);
            // After a payment result, initData reloads the balance and the record list in its
            // default state.
            fragment.setOnPayResultCallback(this::initData);
            getChildFragmentManager().beginTransaction().replace(containerView.getId(), fragment).commit();
            fragment.setOnBackCallback(() -> {
                containerView.removeAllViews();
                containerView.setVisibility(View.GONE);
            });
        });
    }

    @Override
    protected void initData() {
        // A reload, also after a payment, starts again from the first page.
        viewRefreshState = ViewRefreshState.Default;
        getWalletDetail();
        getWalletRecordList();
    }

    /**
     * 获取钱包详情
     */
    private void getWalletDetail() {
        // Without a token no request is sent, and the balance views keep their old text.
        String token = AccountHelper.getDefault().getToken();
        if (TextHelper.isEmpty(token)) {
            ToastHelper.show("请先登录");
            return;
        }
        Map<String, String> map = new HashMap<>();
        map.put("token", token);
        ClientRequest.with().post(HostConstants.getWalletUserInfo, map, new Callback.PrepareCallback<String, ResultBody<WalletDetail>>() {
            @Override
            public ResultBody<WalletDetail> prepare(String rawResult) throws Throwable {
                return WalletDetail.format(rawResult);
            }

            @Override
            public void onSuccess(ResultBody<WalletDetail> result) {
                // A code of 1 marks success. Any other code shows the server's message and leaves
                // walletDetail and the views unchanged.
                if (result.getCode() == 1) {
                    walletDetail = result.getData();
                    welfareCoinView.setText(walletDetail.getWelfare());
                    balanceView.setText(walletDetail.getMoney());
                } else
                    ToastHelper.show(result.getMsg());
            }

            @Override
            public void onError(Throwable throwable, boolean isOnCallback) {
                ToastHelper.show("网络异常");
                LogUtil.e(throwable.getMessage());
            }
        });
    }

    /**
     * Pull-down: marks the request as Refresh, so the response replaces the list.
     */
    @Override
    public void onRefresh() {
        viewRefreshState = ViewRefreshState.Refresh;
        getWalletRecordList();
    }

    /**
     * Pull-up: marks the request as LoadMore, so the response's rows are added to the list and the
     * empty view is left as it is.
     */
    @Override
    public void onLoadmore() {
        viewRefreshState = ViewRefreshState.LoadMore;
        getWalletRecordList();
    }

    /**
     * 获取钱包使用记录
     */
    private void getWalletRecordList() {
        String token = AccountHelper.getDefault().getToken();
        if (TextHelper.isEmpty(token)) {
            ToastHelper.show("请先登录");
            return;
        }
        Map<String, String> map = new HashMap<>();
        map.put("code", code);
        map.put("token", token);
        // The page number depends on the state set just before this call, so callers must set
        // viewRefreshState first.
        map.put("page", String.valueOf(paging.getCurrentPage(viewRefreshState)));
        ClientRequest.with().post(HostConstants.getParkingList, map, new Callback.PrepareCallback<String, ResultBody<List<WalletRecordList>>>() {
            @Override
            public ResultBody<List<WalletRecordList>> prepare(String rawResult) throws Throwable {
                return WalletRecordList.format(rawResult);
            }

            @Override
            public void onSuccess(ResultBody<List<WalletRecordList>> result) {
                // The spring view's header or footer animation is closed first, whatever code the
                // server returns.
                springView.onFinishFreshAndLoad();
                if (result.getCode() == 1) {
                    List<WalletRecordList> dataList = result.getData();
                    // Default, Refresh and Append all replace the list; only LoadMore appends. For
                    // example, picking a filter sets Append, so the list then holds only rows of
                    // the new type.
                    boolean isRefresh = viewRefreshState != ViewRefreshState.LoadMore;
                    adapter.setDataChanged(dataList, isRefresh);
                    // The empty view is decided only on a replace. An empty load-more page leaves
                    // the existing rows visible.
                    if (isRefresh) {
                        if (!dataList.isEmpty()) {
                            layoutNoDataRoot.setVisibility(View.GONE);
                            springView.setVisibility(View.VISIBLE);
                        } else {
                            layoutNoDataRoot.setVisibility(View.VISIBLE);
                            tvNoData.setText("暂无数据");
                            springView.setVisibility(View.GONE);
                        }
                    }
                } else {
                    ToastHelper.show(result.getMsg());
                }
            }

            @Override
            public void onError(Throwable throwable, boolean isOnCallback) {
                LogUtil.e(throwable.getMessage());
                springView.onFinishFreshAndLoad();
                // Only a failed load-more shows a message here. A failed refresh just closes the
                // spring animation and keeps the old rows.
                if (viewRefreshState == ViewRefreshState.LoadMore) {
                    ToastHelper.show("没有更多了~");
                }
            }
        });
    }

    /**
     * Builds a new popup each time it opens. It is as wide as the condition text and dropped below
     * it with fixed offsets; the content view is inflated by resource name through ResHelper.
     */
    private void showFilterWindow(TextView tvCondition) {
        View contentView = LayoutInflater.from(getActivity()).inflate(ResHelper.getLayout(getActivity(), "xt_popwind_wallet_type"), null);
        ListView listView = ResHelper.findViewById(contentView, "list");
        listView.setAdapter(filterAdapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Pair<String, String> item = filterAdapter.getItem(position);
            // Append is not LoadMore, so the response replaces the list rather than adding to it.
            viewRefreshState = ViewRefreshState.Append;
            tvCondition.setText(item.first);
            code = item.second;
            // The request is sent before the popup closes. The dismiss listener then resets the
            // flag and the arrow icon.
            getWalletRecordList();
            dismissFilterWindow();
        });
        popWnd = new PopupWindow(getActivity());
        popWnd.setOutsideTouchable(false);
        popWnd.setContentView(contentView);
        popWnd.setWidth(tvCondition.getWidth());
        popWnd.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        popWnd.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popWnd.showAsDropDown(tvCondition, -20, -30);
        // This listener runs on every dismissal, whether it comes from picking an item, the
        // toggle, the toolbar or the view being destroyed.
        popWnd.setOnDismissListener(() -> {
            isShowPopwind = false;
            setTextDrawable(getDrawable("xt_wallet_down"), tvCondition);
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the popup along with the fragment's view so it is not left anchored to a view
        // that is gone.
        dismissFilterWindow();
    }

    private void dismissFilterWindow() {
        if (popWnd != null && popWnd.isShowing()) {
            popWnd.dismiss();
        }
    }

    /**
     * setCompoundDrawables draws using the drawable's own bounds, so they are set here to its
     * minimum size first. The drawable goes on the right of the text.
     */
    private void setTextDrawable(Drawable drawable, TextView textView) {
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        textView.setCompoundDrawables(null, null, drawable, null);
    }
}

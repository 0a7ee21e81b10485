/*
 * Shows the signed-in user's game coupons in a pull-to-refresh list, lets the user claim a coupon,
 * and offers a dialog that leads to an outside app. initView connects the SpringView's onRefresh
 * and onLoadmore calls to this fragment, and the adapter's claim action to receiveDiscount.
 * initData starts the first load. Every load goes through getDiscountList, which reads the shared
 * viewRefreshState to pick the page and, when the reply arrives, to decide whether it starts the
 * list afresh. A successful claim marks the row in the adapter and then runs the callback set
 * through setOnReceiveDiscountCallback.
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
import com.ixtalor.sdk.data.model.GameDiscountList;
import com.ixtalor.sdk.ui.common.LoadingDialogWrapper;
import com.ixtalor.sdk.ui.common.MsgAlertDialog;
import com.ixtalor.sdk.ui.game.adapter.GameDiscountListAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 游戏优惠券
 */
public class GameDiscountListFragment extends BaseFragment implements SpringView.OnFreshListener {

    /**
     * One instance for the fragment's whole life; getDiscountList asks it for the page number to
     * send, given the current viewRefreshState.
     */
    private final PagingHelper paging = PagingHelper.create();
    private final GameDiscountListAdapter adapter = new GameDiscountListAdapter();

    private LoadingDialogWrapper loadingDialog;  // 等待进度框
    private SpringView springView;  // 下拉刷新控件
    private RelativeLayout layoutNoDataRoot;
    private TextView tvNoData;
    private TextView openAppButton;

    /**
     * Set by onRefresh and onLoadmore before each request and read again when the reply arrives.
     * It stays Default for the first load from initData, and Default is handled like a refresh.
     */
    private ViewRefreshState viewRefreshState = ViewRefreshState.Default;

    /**
     * Optional and null-checked. It runs only after a claim succeeds, once the row has been
     * marked.
     */
    private Runnable onReceiveDiscountCallback;

    public void setOnReceiveDiscountCallback(Runnable onReceiveDiscountCallback) {
        this.onReceiveDiscountCallback = onReceiveDiscountCallback;
    }

    @Override
    protected String getLayoutResName() {
        return "xt_fragment_game_discount_list";
    }

    @Override
    protected void initView(View rootView) {
        loadingDialog = LoadingDialogWrapper.create(getActivity());

        layoutNoDataRoot = findViewById(rootView, "xt_layout_no_data_root");
        tvNoData = findViewById(rootView, "xt_tv_no_data");

        openAppButton = findViewById(rootView, "xt_tv_open_app");
        // Tapping this button does the same as tapping any row: both open the confirm dialog.
        openAppButton.setOnClickListener(v -> showConfirmDialog());

        springView = findViewById(rootView, "xt_spring_view");
        // This fragment receives onRefresh and onLoadmore from the SpringView; the header and
        // footer are the views it shows while those run.
        springView.setListener(this);
        springView.setType(SpringView.Type.FOLLOW);
        springView.setHeader(new SimpleHeader(getActivity()));
        springView.setFooter(new SimpleFooter(getActivity()));

        ListView listView = findViewById(rootView, "xt_discount_list_view");

        // The adapter reports a claim as a Pair of row position and coupon, which matches
        // receiveDiscount's parameter.
        adapter.setOnReceiveDiscountCallback(this::receiveDiscount);
        listView.setAdapter(adapter);

        // The row position is ignored. A row tap never claims a coupon; claims come only through
        // the adapter callback set above.
        listView.setOnItemClickListener((parent, view, position, id) -> showConfirmDialog());
    }

    private void showConfirmDialog() {
        // Confirming calls Constant.start3011APP with Constant.APP_AUTH_URL formatted with
        // Constant.GAME_DETAILS. No cancel listener is set here.
        new MsgAlertDialog.Builder()
                .setTitle("提示")
                .setMessage("前往APP查看更多优惠")
                .setOnConfirmListener(v -> Constant.start3011APP(getActivity(), String.format(Constant.APP_AUTH_URL, Constant.GAME_DETAILS)))
                .show(getFragmentManager());
    }

    @Override
    protected void initData() {
        getDiscountList();
    }

    @Override
    public void onRefresh() {
        viewRefreshState = ViewRefreshState.Refresh;
        getDiscountList();
    }

    @Override
    public void onLoadmore() {
        viewRefreshState = ViewRefreshState.LoadMore;
        getDiscountList();
    }

    /**
     * Sends one page request for the current viewRefreshState, so callers must set the state
     * first. The reply handlers read the field again, so a later state change before the reply
     * arrives changes how this reply is applied.
     */
    private void getDiscountList() {
        String token = AccountHelper.getDefault().getToken();
        if (TextHelper.isEmpty(token)) {
            // Ends any pull that triggered this call even though no request goes out.
            springView.onFinishFreshAndLoad();
            ToastHelper.show("请先登录");
            return;
        }
        // Sized for the two entries put below.
        Map<String, String> params = new HashMap<>(2);
        params.put("token", token);
        params.put("page", String.valueOf(paging.getCurrentPage(viewRefreshState)));
        ClientRequest.with().post(
                HostConstants.preferential,
                params,
                new Callback.PrepareCallback<String, ResultBody<Pair<Boolean, List<GameDiscountList>>>>() {

                    @Override
                    public ResultBody<Pair<Boolean, List<GameDiscountList>>> prepare(String rawResult) throws Throwable {
                        LogUtil.e("优惠券列表：" + rawResult);
                        // GameDiscountList.format builds a Pair whose first item is whether to
                        // show the open-app button and whose second item is the coupons, as
                        // onSuccess reads them.
                        return GameDiscountList.format(rawResult);
                    }

                    @Override
                    public void onSuccess(ResultBody<Pair<Boolean, List<GameDiscountList>>> result) {
                        // Ends the pull state whatever the reply code is.
                        springView.onFinishFreshAndLoad();

                        // Code 1 is success. Any other code only shows the server message and
                        // leaves the rows and the button as they were.
                        if (result.getCode() == 1) {
                            boolean isShowOpenAppButton = result.getData().first;
                            List<GameDiscountList> data = result.getData().second;

                            // The server decides this: true shows the button, and false removes it
                            // from the layout.
                            openAppButton.setVisibility(isShowOpenAppButton ? View.VISIBLE : View.GONE);

                            // Default and Refresh both count as a refresh; only LoadMore is passed
                            // to the adapter as false.
                            boolean isRefresh = viewRefreshState != ViewRefreshState.LoadMore;
                            adapter.setDataChanged(data, isRefresh);

                            // Only a refresh switches between the list and the empty view, so an
                            // empty load-more page leaves the earlier rows on screen. An empty
                            // refresh hides the list and shows the no-coupon text.
                            if (isRefresh) {
                                if (!data.isEmpty()) {
                                    layoutNoDataRoot.setVisibility(View.GONE);
                                    springView.setVisibility(View.VISIBLE);
                                } else {
                                    layoutNoDataRoot.setVisibility(View.VISIBLE);
                                    springView.setVisibility(View.GONE);
                                    tvNoData.setText("暂无可用优惠券");
                                }
                            }
                        } else {
                            ToastHelper.show(result.getMsg());
                        }
                    }

                    @Override
                    public void onError(Throwable throwable, boolean onCallback) {
                        // On load-more the rows already shown stay, and only the log records the
                        // error. Any other failure replaces the list with the network-error text.
                        springView.onFinishFreshAndLoad();
                        LogUtil.e(throwable.getMessage());
                        if (viewRefreshState != ViewRefreshState.LoadMore) {
                            layoutNoDataRoot.setVisibility(View.VISIBLE);
                            springView.setVisibility(View.GONE);
                            tvNoData.setText("网络异常");
                        }
                    }
                }
        );
    }

    /**
     * Claims one coupon. result.first is the row position and result.second the coupon whose id is
     * sent as coupon_id. The position is captured now so that the success handler marks that same
     * row.
     */
    private void receiveDiscount(Pair<Integer, GameDiscountList> result) {
        String token = AccountHelper.getDefault().getToken();
        if (TextHelper.isEmpty(token)) {
            ToastHelper.show("请先登录");
            return;
        }
        int position = result.first;
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("coupon_id", String.valueOf(result.second.getId()));
        // Shown before the request and dismissed in both onSuccess and onError, so each finished
        // claim closes it.
        loadingDialog.show();
        ClientRequest.with().post(
                HostConstants.getCoupon,
                params,
                new Callback.PrepareCallback<String, ResultBody<?>>() {
                    @Override
                    public ResultBody<?> prepare(String rawResult) throws Throwable {
                        return ResultBody.format(rawResult);
                    }

                    @Override
                    public void onSuccess(ResultBody<?> result) {
                        loadingDialog.dismiss();
                        if (result.getCode() == 1) {
                            ToastHelper.show("领取优惠券成功");
                            // Marks the row by its position first, then lets the owner react
                            // through onReceiveDiscountCallback.
                            adapter.setDiscountReceiveStatus(position);

                            if (onReceiveDiscountCallback != null) {
                                onReceiveDiscountCallback.run();
                            }
                        } else {
                            ToastHelper.show(result.getMsg());
                        }
                    }

                    @Override
                    public void onError(Throwable throwable, boolean onCallback) {
                        ToastHelper.show("网路异常");
                        LogUtil.e(throwable.getMessage());
                        loadingDialog.dismiss();
                    }
                }
        );
    }
}

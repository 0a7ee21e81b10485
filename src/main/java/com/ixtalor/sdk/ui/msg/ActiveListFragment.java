/*
 * Shows a paged list of activity messages inside a pull-to-refresh view. The first load, a
 * pull-down refresh and a pull-up load-more all call getActiveList. They differ only in the
 * viewRefreshState set just before the call, which decides the page requested and the flag the
 * reply is passed to the adapter with. An empty first page or a failed refresh swaps the list for
 * a "no data" view. Tapping an item hands it to the host's callback and marks it read in the
 * adapter.
 */
package com.ixtalor.sdk.ui.msg;

import android.view.View;
import android.widget.ImageView;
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
import com.ixtalor.sdk.data.model.ActiveList;
import com.ixtalor.sdk.ui.msg.adapter.ActiveListAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActiveListFragment extends BaseFragment implements SpringView.OnFreshListener {

    /**
     * The page counter is consulted with the current refresh state on each request.
     */
    private final PagingHelper paging = PagingHelper.create();
    private final ActiveListAdapter adapter = new ActiveListAdapter();
    private RelativeLayout layoutNoDataRoot;
    private TextView tvNoData;
    private SpringView xt_active_spring;
    /**
     * Starts as Default for the initial load. onRefresh and onLoadmore overwrite it before each
     * request, and the reply handlers read it when the response arrives.
     */
    private ViewRefreshState viewRefreshState = ViewRefreshState.Default;
    private Callback.Callable<ActiveList> onItemClickCallback;

    /**
     * Sets the click callback before the fragment is attached, so the first taps already reach the
     * host.
     */
    public static ActiveListFragment getDefault(Callback.Callable<ActiveList> callback) {
        ActiveListFragment fragment = new ActiveListFragment();
        fragment.setOnItemClickCallback(callback);
        return fragment;
    }

    public void setOnItemClickCallback(Callback.Callable<ActiveList> callback) {
        this.onItemClickCallback = callback;
    }

    @Override
    protected String getLayoutResName() {
        return "xt_fragment_active_list";
    }

    @Override
    protected void initView(View view) {
        ListView xt_active_list = findViewById(view, "xt_active_list");
        xt_active_list.setAdapter(adapter);
        layoutNoDataRoot = findViewById(view, "xt_layout_no_data_root");
        tvNoData = findViewById(view, "xt_tv_no_data");
        ImageView ivNoDataIcon = findViewById(view, "xt_iv_no_data_icon");
        ivNoDataIcon.setImageResource(getDrawableId("xt_no_data_msg"));
        xt_active_spring = findViewById(view, "xt_active_spring");
        xt_active_spring.setListener(this);
        xt_active_spring.setType(SpringView.Type.FOLLOW);
        xt_active_spring.setHeader(new SimpleHeader(getActivity()));
        xt_active_spring.setFooter(new SimpleFooter(getActivity()));
        // The host is told about the item before its read state changes in the adapter; if no
        // callback is set, the item is still marked read.
        xt_active_list.setOnItemClickListener((parent, itemView, position, id) -> {
            if (onItemClickCallback != null) {
                onItemClickCallback.call(adapter.getItem(position));
            }
            adapter.setMsgReadStatus(position);
        });
    }

    @Override
    protected void initData() {
        getActiveList();
    }

    @Override
    public void onRefresh() {
        viewRefreshState = ViewRefreshState.Refresh;
        getActiveList();
    }

    @Override
    public void onLoadmore() {
        viewRefreshState = ViewRefreshState.LoadMore;
        getActiveList();
    }

    public void getActiveList() {
        String uid = AccountHelper.getDefault().getUid();
        String token = AccountHelper.getDefault().getToken();
        // Requires both a uid and a token. Otherwise the refresh and load-more animations are
        // stopped, because they may already be running, and a login prompt is shown.
        if (TextHelper.isEmpty(token) || TextHelper.isEmpty(uid)) {
            xt_active_spring.onFinishFreshAndLoad();
            ToastHelper.show("请先登录");
            return;
        }
        Map<String, String> map = new HashMap<>();
        map.put("token", token);
        map.put("user_play", uid);
        map.put("page", String.valueOf(paging.getCurrentPage(viewRefreshState)));
        ClientRequest.with().post(HostConstants.getSysActivity, map, new Callback.PrepareCallback<String, ResultBody<List<ActiveList>>>() {
            @Override
            public ResultBody<List<ActiveList>> prepare(String response) throws Throwable {
                return ActiveList.format(response);
            }

            @Override
            public void onSuccess(ResultBody<List<ActiveList>> result) {
                // Stops the header or footer animation first, on success and on failure alike.
                xt_active_spring.onFinishFreshAndLoad();
                if (result.getCode() == 1) {
                    List<ActiveList> activeList = result.getData();
                    // Default and Refresh both count as a refresh, and only LoadMore does not. For
                    // example, a pull-down that returns an empty page shows the "no data" view,
                    // while an empty load-more keeps the rows already shown.
                    boolean isRefresh = viewRefreshState != ViewRefreshState.LoadMore;
                    adapter.setDataChanged(activeList, isRefresh);
                    if (isRefresh) {
                        if (!activeList.isEmpty()) {
                            layoutNoDataRoot.setVisibility(View.GONE);
                            xt_active_spring.setVisibility(View.VISIBLE);
                        } else {
                            layoutNoDataRoot.setVisibility(View.VISIBLE);
                            tvNoData.setText("您还没有消息哦");
                            xt_active_spring.setVisibility(View.GONE);
                        }
                    }
                } else {
                    ToastHelper.show(result.getMsg());
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // An error on a first load or a refresh shows the empty-state view. An error
                // during load-more keeps the current list and is only logged.
                xt_active_spring.onFinishFreshAndLoad();
                LogUtil.e(ex.getMessage());
                if (viewRefreshState != ViewRefreshState.LoadMore) {
                    layoutNoDataRoot.setVisibility(View.VISIBLE);
                    xt_active_spring.setVisibility(View.GONE);
                    tvNoData.setText("您还没有消息哦");
                }
            }
        });
    }
}

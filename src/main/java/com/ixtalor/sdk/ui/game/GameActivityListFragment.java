/*
 * Shows a paged list of game activities inside a pull-to-refresh SpringView and passes row taps
 * and rebate-button taps to host callbacks. initData, a pull-down refresh and a pull-up load-more
 * each set viewRefreshState and then call getActivityList. getActivityList asks PagingHelper for
 * the page number matching that state and posts it. The response handlers read the same field to
 * decide whether to replace rows, append rows or show the empty layout.
 */
package com.ixtalor.sdk.ui.game;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.ixtalor.core.base.BaseFragment;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.util.DisplayHelper;
import com.ixtalor.core.util.LogUtil;
import com.ixtalor.core.util.PagingHelper;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.core.util.ViewRefreshState;
import com.ixtalor.core.widget.spring.SimpleFooter;
import com.ixtalor.core.widget.spring.SimpleHeader;
import com.ixtalor.core.widget.spring.SpringView;
import com.ixtalor.sdk.data.api.ClientRequest;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.api.ResultBody;
import com.ixtalor.sdk.data.model.GameActivityList;
import com.ixtalor.sdk.ui.game.adapter.GameActivityListAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameActivityListFragment extends BaseFragment implements SpringView.OnFreshListener {

    /**
     * Sets only the item-click callback. The rebate callback still has to be set separately
     * through setOnItemRebateApplyCallback.
     */
    public static GameActivityListFragment getDefault(Callback.Callable<GameActivityList> onItemClickCallback) {
        GameActivityListFragment gameActivityListFragment = new GameActivityListFragment();
        gameActivityListFragment.setOnItemClickCallback(onItemClickCallback);
        return gameActivityListFragment;
    }
    /**
     * Both are created once per fragment instance. The adapter keeps its rows between requests,
     * which is what lets load-more append to them.
     */
    private final PagingHelper paging = PagingHelper.create();
    private final GameActivityListAdapter adapter = new GameActivityListAdapter();

    private RelativeLayout layoutNoDataRoot;
    private SpringView springView;

    /**
     * onSuccess and onError branch on this field, so every entry point assigns it before calling
     * getActivityList.
     */
    private ViewRefreshState viewRefreshState = ViewRefreshState.Default;

    private Callback.Callable<GameActivityList> onItemClickCallback;
    private Callback.Callable<GameActivityList> onItemRebateApplyCallback;

    public void setOnItemClickCallback(Callback.Callable<GameActivityList> onItemClickCallback) {
        this.onItemClickCallback = onItemClickCallback;
    }
    public void setOnItemRebateApplyCallback(Callback.Callable<GameActivityList> onItemRebateApplyCallback) {
        this.onItemRebateApplyCallback = onItemRebateApplyCallback;
    }

    @Override
    protected String getLayoutResName() {
        return "xt_fragment_activity_list";
    }

    @Override
    protected void initView(View rootView) {
        layoutNoDataRoot = findViewById(rootView,"xt_layout_no_data_root");

        springView = findViewById(rootView,"xt_movable_spring_view");
        springView.setType(SpringView.Type.FOLLOW);
        springView.setHeader(new SimpleHeader(getActivity()));
        springView.setFooter(new SimpleFooter(getActivity()));
        // With the fragment as listener, a pull-down calls onRefresh and a pull-up calls
        // onLoadmore.
        springView.setListener(this);

        ListView listView = findViewById(rootView,"xt_movable_list_view");
        // A light gray divider, 0.2dp thick after conversion to pixels for the current screen
        // density.
        listView.setDivider(new ColorDrawable(Color.parseColor("#FFD8D8D8")));
        listView.setDividerHeight( DisplayHelper.dp2px(getActivity(), 0.2f));
        listView.setAdapter(adapter);
        // The lambda reads onItemRebateApplyCallback at tap time, so the host may set it after
        // initView has run.
        adapter.setOnRebateApplyCallback(data -> {
            if (onItemRebateApplyCallback != null) {
                onItemRebateApplyCallback.call(data);
            }
        });
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // No header views are added to this ListView, so the position indexes the adapter
            // directly.
            GameActivityList data = adapter.getItem(position);
            if (onItemClickCallback != null) {
                onItemClickCallback.call(data);
            }
        });
    }

    @Override
    protected void initData() {
        // The page number is derived from this state by PagingHelper, so the value set here
        // decides which page the first request asks for.
        viewRefreshState = ViewRefreshState.Default;
        getActivityList();
    }

    @Override
    public void onRefresh() {
        viewRefreshState = ViewRefreshState.Refresh;
        getActivityList();
    }

    @Override
    public void onLoadmore() {
        viewRefreshState = ViewRefreshState.LoadMore;
        getActivityList();
    }

    private void getActivityList() {
        Map<String, String> params = new HashMap<>();
        // Only the page field is sent. Which number each refresh state maps to is decided inside
        // PagingHelper.
        params.put("page", String.valueOf(paging.getCurrentPage(viewRefreshState)));
        ClientRequest
                .with()
                .post(HostConstants.getActivityList, params, new Callback.PrepareCallback<String, ResultBody<List<GameActivityList>>>() {
                    @Override
                    public ResultBody<List<GameActivityList>> prepare(String rawResult) throws Throwable {
                        return GameActivityList.format(rawResult);
                    }

                    @Override
                    public void onSuccess(ResultBody<List<GameActivityList>> result) {
                        // Stops the header or footer animation before branching, so it ends
                        // whatever code comes back.
                        springView.onFinishFreshAndLoad();
                        if (result.getCode() == 1) {
                            // Default and Refresh replace the rows and restore the list in case an
                            // earlier failure showed the empty layout. LoadMore appends instead.
                            // Example: a first page of 10 rows, then a load-more of 10, gives 20
                            // rows; a later refresh resets to the new page. A code-1 reply with
                            // zero rows leaves an empty but visible list.
                            if (viewRefreshState != ViewRefreshState.LoadMore) {
                                adapter.setData(result.getData());
                                layoutNoDataRoot.setVisibility(View.GONE);
                                springView.setVisibility(View.VISIBLE);
                            } else {
                                adapter.addData(result.getData());
                            }
                        } else if (viewRefreshState == ViewRefreshState.LoadMore) {
                            // A load-more answered with another code, e.g. past the last page,
                            // keeps the rows already loaded and shows the server message.
                            ToastHelper.show(result.getMsg());
                        } else {
                            // Any other code on the first load or a refresh hides the list and
                            // shows the empty layout.
                            layoutNoDataRoot.setVisibility(View.VISIBLE);
                            springView.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onError(Throwable cause, boolean isOnCallback) {
                        // A network error on the first load hides the list and shows the empty
                        // view; a failed refresh or load-more keeps the rows and the pull control,
                        // so the player can pull again. No toast appears; the cause is only logged.
                        springView.onFinishFreshAndLoad();
                        if (viewRefreshState == ViewRefreshState.Default) {
                            layoutNoDataRoot.setVisibility(View.VISIBLE);
                            springView.setVisibility(View.GONE);
                        }

                        LogUtil.e(cause.getMessage());
                    }
                });
    }

}

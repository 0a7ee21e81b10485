/*
 * Shows the user's announcements as a paged list with pull-to-refresh and load-more. initData runs
 * the first load, and onRefresh and onLoadmore first set viewRefreshState and then call
 * getNoticeList. getNoticeList asks PagingHelper for the page number for that state and posts the
 * token, uid and page. Its callback reads viewRefreshState when the reply arrives, not when the
 * request was sent, and uses it to decide between replacing and appending rows and whether to
 * switch to the empty view. Tapping a row passes the item to the callback given to getDefault and
 * then marks that row read in the adapter.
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
import com.ixtalor.sdk.data.model.NoticeList;
import com.ixtalor.sdk.ui.msg.adapter.NoticeListAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @Description: 官方公告列表
 */
public class NoticeListFragment extends BaseFragment implements SpringView.OnFreshListener {

    /**
     * The only way to supply the click callback, since its setter is private; the callback is
     * attached before the fragment is shown.
     */
    public static NoticeListFragment getDefault(Callback.Callable<NoticeList> onItemClickCallback) {
        NoticeListFragment fragment = new NoticeListFragment();
        fragment.setOnItemClickCallback(onItemClickCallback);
        return fragment;
    }

    /**
     * Receives the tapped NoticeList; it runs before the adapter marks that row read.
     */
    private Callback.Callable<NoticeList> onItemClickCallback;
    private void setOnItemClickCallback(Callback.Callable<NoticeList> onItemClickCallback) {
        this.onItemClickCallback = onItemClickCallback;
    }

    private SpringView xt_notice_spring;
    private RelativeLayout layoutNoDataRoot;
    private TextView tvNoData;

    /**
     * Turns the current refresh state into the page number sent with each request.
     */
    private final PagingHelper paging = PagingHelper.create();
    private final NoticeListAdapter adapter = new NoticeListAdapter();
    /**
     * Starts as Default, so the first load from initData is handled like a refresh, because only
     * LoadMore appends.
     */
    private ViewRefreshState viewRefreshState = ViewRefreshState.Default;

    @Override
    protected String getLayoutResName() {
        return "xt_fragment_notice_list";
    }

    @Override
    protected void initView(View view) {
        xt_notice_spring = findViewById(view, "xt_notice_spring");
        ListView xt_notice_list = findViewById(view, "xt_notice_list");
        xt_notice_list.setAdapter(adapter);
        layoutNoDataRoot = findViewById(view, "xt_layout_no_data_root");
        tvNoData = findViewById(view, "xt_tv_no_data");
        ImageView ivNoDataIcon = findViewById(view, "xt_iv_no_data_icon");
        // Sets the icon shown in the empty-state layout.
        ivNoDataIcon.setImageResource(getDrawableId("xt_no_data_msg"));

        // This fragment is the SpringView's listener, so pulls land in onRefresh and onLoadmore.
        xt_notice_spring.setListener(this);
        xt_notice_spring.setType(SpringView.Type.FOLLOW);
        xt_notice_spring.setHeader(new SimpleHeader(getActivity()));
        xt_notice_spring.setFooter(new SimpleFooter(getActivity()));

        xt_notice_list.setOnItemClickListener((parent, view1, position, id) -> {
            if (onItemClickCallback != null) {
                onItemClickCallback.call(adapter.getItem(position));
            }
            // Marks the tapped row read after the callback; the adapter then redraws.
            adapter.setMsgReadStatus(position);
        });
    }

    @Override
    protected void initData() {
        getNoticeList();
    }

    /**
     * SpringView 刷新监听
     */
    @Override
    public void onRefresh() {
        // The state must be set before the request so that both the page number and the reply
        // handling see it.
        viewRefreshState = ViewRefreshState.Refresh;
        getNoticeList();
    }

    @Override
    public void onLoadmore() {
        viewRefreshState = ViewRefreshState.LoadMore;
        getNoticeList();
    }

    private void getNoticeList() {
        String token = AccountHelper.getDefault().getToken();
        String uid = AccountHelper.getDefault().getUid();

        // Both token and uid are required. Ending the refresh and load animation here keeps the
        // spinner from staying up when no request is sent.
        if (TextHelper.isEmpty(token) || TextHelper.isEmpty(uid)) {
            xt_notice_spring.onFinishFreshAndLoad();
            ToastHelper.show("请先登录");
            return;
        }

        int page = paging.getCurrentPage(viewRefreshState);
        Map<String, String> map = new HashMap<>();
        map.put("token", token);
        // The uid goes out under the parameter name "user_play".
        map.put("user_play", uid);
        map.put("page", String.valueOf(page));
        ClientRequest.with().post(HostConstants.getMessageList, map, new Callback.PrepareCallback<String, ResultBody<List<NoticeList>>>() {
            @Override
            public ResultBody<List<NoticeList>> prepare(String response) throws Throwable {
                return NoticeList.format(response);
            }

            @Override
            public void onSuccess(ResultBody<List<NoticeList>> result) {
                // The animation ends before the result code is checked, so it stops on server-side
                // failures too.
                xt_notice_spring.onFinishFreshAndLoad();
                if (result.getCode() == 1) {
                    List<NoticeList> noticeList = result.getData();
                    // Default and Refresh both replace the rows; only LoadMore appends. For
                    // example, a refresh returning 10 items followed by a load-more returning 10
                    // shows 20 rows, and the next refresh resets the list to its own result.
                    boolean isRefresh = viewRefreshState != ViewRefreshState.LoadMore;

                    adapter.setDataChanged(result.getData(), isRefresh);

                    // The empty view is toggled only on a refresh, so an empty load-more page
                    // leaves the current rows visible.
                    if (isRefresh) {
                        if (!noticeList.isEmpty()) {
                            layoutNoDataRoot.setVisibility(View.GONE);
                            xt_notice_spring.setVisibility(View.VISIBLE);
                        } else {
                            layoutNoDataRoot.setVisibility(View.VISIBLE);
                            tvNoData.setText("您还没有消息哦");
                            xt_notice_spring.setVisibility(View.GONE);
                        }
                    }
                } else {
                    ToastHelper.show(result.getMsg());
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                xt_notice_spring.onFinishFreshAndLoad();
                LogUtil.e(ex.getMessage());

                // A failed first load or refresh shows the empty view with the same text as an
                // empty result; a failed load-more keeps the rows already shown.
                if (viewRefreshState != ViewRefreshState.LoadMore) {
                    layoutNoDataRoot.setVisibility(View.VISIBLE);
                    xt_notice_spring.setVisibility(View.GONE);
                    tvNoData.setText("您还没有消息哦");
                }
            }
        });
    }
}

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
import com.ixtalor.sdk.data.model.FeedBackList;
import com.ixtalor.sdk.ui.msg.adapter.FeedBackListAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeedBackListFragment extends BaseFragment implements SpringView.OnFreshListener {

    private final PagingHelper paging = PagingHelper.create();
    private final FeedBackListAdapter adapter = new FeedBackListAdapter();
    private ViewRefreshState viewRefreshState = ViewRefreshState.Default;

    private SpringView xt_feedback_spring;
    private RelativeLayout layoutNoDataRoot;
    private TextView tvNoData;

    private Callback.Callable<FeedBackList> onItemClickCallback;

    public static FeedBackListFragment getDefault(Callback.Callable<FeedBackList> onItemClickCallback) {
        FeedBackListFragment fragment = new FeedBackListFragment();
        fragment.setOnItemClickCallback(onItemClickCallback);
        return fragment;
    }

    public void setOnItemClickCallback(Callback.Callable<FeedBackList> onItemClickCallback) {
        this.onItemClickCallback = onItemClickCallback;
    }

    @Override
    protected String getLayoutResName() {
        return "xt_fragment_feedback_list";
    }

    @Override
    protected void initView(View rootView) {
        xt_feedback_spring = findViewById(rootView, "xt_feedback_spring");
        ListView xt_feedback_list = findViewById(rootView, "xt_feedback_list");
        xt_feedback_list.setAdapter(adapter);

        layoutNoDataRoot = findViewById(rootView, "xt_layout_no_data_root");
        tvNoData = findViewById(rootView, "xt_tv_no_data");

        ImageView ivNoDataIcon = findViewById(rootView, "xt_iv_no_data_icon");
        ivNoDataIcon.setImageResource(getDrawableId("xt_no_data_msg"));

        xt_feedback_spring.setListener(this);
        xt_feedback_spring.setType(SpringView.Type.FOLLOW);
        xt_feedback_spring.setHeader(new SimpleHeader(getActivity()));
        xt_feedback_spring.setFooter(new SimpleFooter(getActivity()));

        xt_feedback_list.setOnItemClickListener((parent, view, position, id) -> {
            LogUtil.e("点击了第" + position + "个");
            FeedBackList feedBackList = adapter.getItem(position);
            if (feedBackList.getStatus() == 0) {
                ToastHelper.show("该问题暂无回复！");
                return;
            }
            if (onItemClickCallback != null) {
                onItemClickCallback.call(feedBackList);
            }
            adapter.setMsgReadStatus(position);
        });
    }

    @Override
    protected void initData() {
        getFeedBackList();
    }

    @Override
    public void onRefresh() {
        viewRefreshState = ViewRefreshState.Refresh;
        getFeedBackList();
    }

    @Override
    public void onLoadmore() {
        viewRefreshState = ViewRefreshState.LoadMore;
        getFeedBackList();
    }

    private void getFeedBackList() {
        String uid = AccountHelper.getDefault().getUid();
        String token = AccountHelper.getDefault().getToken();
        if (TextHelper.isEmpty(token) || TextHelper.isEmpty(uid)) {
            xt_feedback_spring.onFinishFreshAndLoad();
            ToastHelper.show("请先登录");
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("user_play", uid);
        params.put("page", String.valueOf(paging.getCurrentPage(viewRefreshState)));

        ClientRequest.with()
                .post(HostConstants.getFeedBack, params, new Callback.PrepareCallback<String, ResultBody<List<FeedBackList>>>() {
                    @Override
                    public ResultBody<List<FeedBackList>> prepare(String response) throws Throwable {
                        return FeedBackList.format(response);
                    }

                    @Override
                    public void onSuccess(ResultBody<List<FeedBackList>> body) {
                        xt_feedback_spring.onFinishFreshAndLoad();
                        if (body.getCode() == 1) {
                            List<FeedBackList> feedBackList = body.getData();
                            boolean isRefresh = viewRefreshState != ViewRefreshState.LoadMore;
                            adapter.setDataChanged(body.getData(), isRefresh);
                            if (isRefresh) {
                                if (!feedBackList.isEmpty()) {
                                    layoutNoDataRoot.setVisibility(View.GONE);
                                    xt_feedback_spring.setVisibility(View.VISIBLE);
                                } else {
                                    layoutNoDataRoot.setVisibility(View.VISIBLE);
                                    tvNoData.setText("您还没有消息哦");
                                    xt_feedback_spring.setVisibility(View.GONE);
                                }
                            }
                        } else {
                            ToastHelper.show(body.getMsg());
                        }
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        xt_feedback_spring.onFinishFreshAndLoad();
                        LogUtil.e(ex.getMessage());
                        if (viewRefreshState != ViewRefreshState.LoadMore) {
                            layoutNoDataRoot.setVisibility(View.VISIBLE);
                            xt_feedback_spring.setVisibility(View.GONE);
                            tvNoData.setText("您还没有消息哦");
                        }
                    }
                });
    }
}

package com.ixtalor.sdk.ui.msg;

import android.app.Fragment;
import android.util.Pair;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.ixtalor.core.base.BaseFragment;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.core.widget.viewpager.ViewPager;
import com.ixtalor.core.widget.viewpager.ViewPagerAdapter;
import com.ixtalor.sdk.data.api.ClientRequest;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.api.ResultBody;
import com.ixtalor.sdk.data.db.AccountHelper;
import com.ixtalor.sdk.data.model.ActiveList;
import com.ixtalor.sdk.data.model.FeedBackList;
import com.ixtalor.sdk.data.model.NoticeList;
import com.ixtalor.sdk.ui.menu.callback.OnMenuRefreshCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MsgCenterFragment extends BaseFragment implements View.OnClickListener {

    private RelativeLayout tabNotice;
    private View tabNoticeTips;
    private View tabNoticeIndicator;

    private RelativeLayout tabActive;
    private View tabActiveTips;
    private View tabActiveIndicator;

    private RelativeLayout tabFeedback;
    private View tabFeedbackTips;
    private View tabFeedbackIndicator;

    private ViewPager viewPager;

    private FrameLayout containerView;

    private OnMenuRefreshCallback onMenuRefreshCallback;

    public void setOnMenuRefreshCallback(OnMenuRefreshCallback onMenuRefreshCallback) {
        this.onMenuRefreshCallback = onMenuRefreshCallback;
    }

    @Override
    protected String getLayoutResName() {
        return "xt_fragment_msg_center";
    }

    @Override
    protected void initView(View rootView) {
        tabNotice = findViewById(rootView, "msg_center_tab_notice");
        tabNotice.setOnClickListener(this);
        tabNoticeTips = findViewById(rootView, "msg_center_tab_notice_tips");
        tabNoticeIndicator = findViewById(rootView, "msg_center_tab_notice_indicator");

        tabActive = findViewById(rootView, "msg_center_tab_active");
        tabActive.setOnClickListener(this);
        tabActiveTips = findViewById(rootView, "msg_center_tab_active_tips");
        tabActiveIndicator = findViewById(rootView, "msg_center_tab_active_indicator");

        tabFeedback = findViewById(rootView, "msg_center_tab_feedback");
        tabFeedback.setOnClickListener(this);
        tabFeedbackTips = findViewById(rootView, "msg_center_tab_feedback_tips");
        tabFeedbackIndicator = findViewById(rootView, "msg_center_tab_feedback_indicator");

        viewPager = findViewById(rootView, "msg_center_view_pager");

        ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(adapter);
        List<Pair<String, Fragment>> fragmentList = new ArrayList<>();
        fragmentList.add(Pair.create("公告", NoticeListFragment.getDefault(this::showNoticeDetail)));
        fragmentList.add(Pair.create("活动", ActiveListFragment.getDefault(this::showActiveDetail)));
        fragmentList.add(Pair.create("回复", FeedBackListFragment.getDefault(this::showFeedBackDetail)));
        adapter.setDataChanged(fragmentList);
        viewPager.setOffscreenPageLimit(fragmentList.size());
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setTabSelected(position, false);
            }
        });

        containerView = findViewById(rootView, "msg_center_container");

        setTabSelected(0, true);
    }

    private void showNoticeDetail(NoticeList notice) {
        containerView.removeAllViews();
        containerView.setVisibility(View.VISIBLE);

        NoticeDetailFragment fragment = new NoticeDetailFragment();
        fragment.setArguments(NoticeDetailFragment.toBundle(notice));
        fragment.setOnBackCallback(() -> {
            containerView.removeAllViews();
            containerView.setVisibility(View.GONE);
            if (onMenuRefreshCallback != null) {
                onMenuRefreshCallback.onMenuRefreshBadge();
            }
            getNoticeMessageBadgeCount();
        });
        getChildFragmentManager().beginTransaction()
                .replace(containerView.getId(), fragment)
                .commit();
    }

    private void showActiveDetail(ActiveList active) {
        containerView.removeAllViews();
        containerView.setVisibility(View.VISIBLE);

        ActiveDetailFragment fragment = new ActiveDetailFragment();
        fragment.setArguments(ActiveDetailFragment.toBundle(active));
        fragment.setOnBackCallback(() -> {
            containerView.removeAllViews();
            containerView.setVisibility(View.GONE);
            if (onMenuRefreshCallback != null) {
                onMenuRefreshCallback.onMenuRefreshBadge();
            }
            getActiveMessageBadgeCount();
        });
        getChildFragmentManager().beginTransaction()
                .replace(containerView.getId(), fragment)
                .commit();
    }

    private void showFeedBackDetail(FeedBackList feedBack) {
        containerView.removeAllViews();
        containerView.setVisibility(View.VISIBLE);

        FeedBackDetailFragment fragment = new FeedBackDetailFragment();
        fragment.setArguments(FeedBackDetailFragment.toBundle(feedBack));
        fragment.setOnBackCallback(() -> {
            containerView.removeAllViews();
            containerView.setVisibility(View.GONE);
            if (onMenuRefreshCallback != null) {
                onMenuRefreshCallback.onMenuRefreshBadge();
            }
            getFeedBackMessageBadgeCount();
        });
        getChildFragmentManager().beginTransaction()
                .replace(containerView.getId(), fragment)
                .commit();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == tabNotice.getId()) {
            setTabSelected(0, true);
        } else if (v.getId() == tabActive.getId()) {
            setTabSelected(1, true);
        } else if (v.getId() == tabFeedback.getId()) {
            setTabSelected(2, true);
        }
    }

    private void setTabSelected(int position, boolean isUpdatePager) {
        switch (position) {
            case 0: {
                tabNoticeIndicator.setVisibility(View.VISIBLE);
                tabActiveIndicator.setVisibility(View.GONE);
                tabFeedbackIndicator.setVisibility(View.GONE);
                break;
            }
            case 1: {
                tabNoticeIndicator.setVisibility(View.GONE);
                tabActiveIndicator.setVisibility(View.VISIBLE);
                tabFeedbackIndicator.setVisibility(View.GONE);
                break;
            }
            case 2: {
                tabNoticeIndicator.setVisibility(View.GONE);
                tabActiveIndicator.setVisibility(View.GONE);
                tabFeedbackIndicator.setVisibility(View.VISIBLE);
                break;
            }
        }
        if (isUpdatePager) {
            viewPager.setCurrentItem(position, false);
        }
    }

    @Override
    protected void initData() {
        getNoticeMessageBadgeCount();
        getActiveMessageBadgeCount();
        getFeedBackMessageBadgeCount();
    }

    private void getNoticeMessageBadgeCount() {
        String token = AccountHelper.getDefault().getToken();
        if (TextHelper.isEmpty(token)) {
            ToastHelper.show("请先登录");
            return;
        }
        ClientRequest.with()
                .post(HostConstants.getMessageList, getMessageBadgeCountParams(token), new MsgReadStatusCallback(result -> {
                    tabNoticeTips.setVisibility((result.getData().first - result.getData().second) > 0 ? View.VISIBLE : View.GONE);
                }));
    }

    private void getActiveMessageBadgeCount() {
        String token = AccountHelper.getDefault().getToken();
        if (TextHelper.isEmpty(token)) {
            ToastHelper.show("请先登录");
            return;
        }
        ClientRequest.with()
                .post(HostConstants.getSysActivity, getMessageBadgeCountParams(token), new MsgReadStatusCallback(result -> {
                    tabActiveTips.setVisibility((result.getData().first - result.getData().second) > 0 ? View.VISIBLE : View.GONE);
                }));
    }

    private void getFeedBackMessageBadgeCount() {
        String token = AccountHelper.getDefault().getToken();
        if (TextHelper.isEmpty(token)) {
            ToastHelper.show("请先登录");
            return;
        }
        ClientRequest.with()
                .post(HostConstants.getFeedBack, getMessageBadgeCountParams(token), new MsgReadStatusCallback(result -> {
                    tabFeedbackTips.setVisibility((result.getData().first - result.getData().second) > 0 ? View.VISIBLE : View.GONE);
                }));
    }

    private Map<String, String> getMessageBadgeCountParams(String token) {
        Map<String, String> params = new HashMap<>();
        params.put("page", "1");
        params.put("token", token);
        return params;
    }

    // Parses the total and read message counts used for a tab's badge.
    private static class MsgReadStatusCallback implements Callback.PrepareCallback<String, ResultBody<Pair<Integer, Integer>>> {

        private final Callback.Callable<ResultBody<Pair<Integer, Integer>>> onCallback;

        public MsgReadStatusCallback(Callback.Callable<ResultBody<Pair<Integer, Integer>>> onCallback) {
            this.onCallback = onCallback;
        }

        @Override
        public ResultBody<Pair<Integer, Integer>> prepare(String response) throws Throwable {
            JSONObject jsonObject = new JSONObject(response);
            int code = jsonObject.optInt("code");
            String msg = jsonObject.optString("msg");
            if (jsonObject.has("data") && jsonObject.optJSONObject("data") != null) {
                JSONObject dataObj = jsonObject.optJSONObject("data");
                int total = dataObj != null ? dataObj.optInt("total") : 0;
                int readTotal = dataObj != null ? dataObj.optInt("readTotal") : 0;
                return ResultBody.create(Pair.create(total, readTotal), code, msg);
            }
            return ResultBody.create(code, msg);
        }

        @Override
        public void onSuccess(ResultBody<Pair<Integer, Integer>> body) {
            if (onCallback != null && body.getData() != null) {
                onCallback.call(body);
            }
        }
    }
}

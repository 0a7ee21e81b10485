/*
 * Shows the questions of one category in pages, with pull-to-refresh and load-more, and opens a
 * question's detail in a nested overlay. initData takes the category from the arguments set by
 * toBundle, stores its id, titles the toolbar with it and requests the first page. The refresh and
 * load-more gestures set viewRefreshState before calling getQuestionList, which gets the page
 * number for that state from the paging helper and posts it with the token and category id. The
 * reply either replaces or appends the adapter's rows, depending on that same state. Tapping a row
 * shows QuestionDetailFragment in the overlay the same way the category screen shows this
 * fragment.
 */
package com.ixtalor.sdk.ui.customer;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.ixtalor.core.base.BaseFragment;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.util.LogUtil;
import com.ixtalor.core.util.PagingHelper;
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
import com.ixtalor.sdk.data.model.QuestionList;
import com.ixtalor.sdk.data.model.QuestionTypeList;
import com.ixtalor.sdk.ui.customer.adapter.QuestionListAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 问题列表
 */
public class QuestionListFragment extends BaseFragment implements SpringView.OnFreshListener {

    private static final String EXTRA_QUESTION_TYPE = "question_type";

    /**
     * Supplies the page number for each request, based on viewRefreshState.
     */
    private final PagingHelper paging = PagingHelper.create();
    private final QuestionListAdapter adapter = new QuestionListAdapter();

    private MaterialToolBar toolBar;
    private SpringView springView;
    private FrameLayout containerView;

    /**
     * Category id read in initData and sent as type_id on every page request; it stays 0 if no
     * category was passed.
     */
    private int typeId;
    /**
     * Default for the first load; the gesture callbacks switch it to Refresh or LoadMore, and it
     * keeps the last gesture's value for the reply handler.
     */
    private ViewRefreshState viewRefreshState = ViewRefreshState.Default;
    private Runnable onBackCallback;

    public static Bundle toBundle(QuestionTypeList item) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(EXTRA_QUESTION_TYPE, item);
        return bundle;
    }

    public void setOnBackCallback(Runnable onBackCallback) {
        this.onBackCallback = onBackCallback;
    }

    @Override
    protected String getLayoutResName() {
        return "xt_fragment_question_list";
    }

    @Override
    protected void initView(View parent) {
        toolBar = findViewById(parent, "question_list_toolbar");
        toolBar.setTitleSize(16);
        toolBar.setTitleCentered(false);
        toolBar.setNavigationOnClickListener(v -> {
            if (onBackCallback != null) {
                onBackCallback.run();
            }
        });

        containerView = findViewById(parent, "xt_question_container");

        springView = findViewById(parent, "xt_question_info_spring_view");
        springView.setType(SpringView.Type.FOLLOW);
        springView.setHeader(new SimpleHeader(getActivity()));
        springView.setFooter(new SimpleFooter(getActivity()));
        // The fragment itself listens, so pull-down lands in onRefresh and pull-up in onLoadmore.
        springView.setListener(this);

        ListView list = findViewById(parent, "xt_question_info_list_view");
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent1, view, position, id) -> {
            containerView.setVisibility(View.VISIBLE);
            QuestionList item = adapter.getItem(position);

            // Each tap replaces any detail fragment already in the container, so only one detail
            // is shown at a time.
            QuestionDetailFragment fragment = new QuestionDetailFragment();
            fragment.setArguments(QuestionDetailFragment.toBundle(item));
            getChildFragmentManager().beginTransaction()
                    .replace(containerView.getId(), fragment)
                    .commit();
            fragment.setOnBackCallback(() -> {
                containerView.setVisibility(View.GONE);
                containerView.removeAllViews();
            });
        });
    }

    @Override
    protected void initData() {
        Bundle bundle = getArguments() != null ? getArguments() : Bundle.EMPTY;
        QuestionTypeList item = bundle.getParcelable(EXTRA_QUESTION_TYPE);
        // With no category it returns before any request, leaving the list empty and the title
        // unset.
        if (item == null) {
            return;
        }

        this.typeId = item.getId();
        toolBar.setTitle(item.getTypename());
        getQuestionList();
    }

    @Override
    public void onRefresh() {
        viewRefreshState = ViewRefreshState.Refresh;
        getQuestionList();
    }

    @Override
    public void onLoadmore() {
        viewRefreshState = ViewRefreshState.LoadMore;
        getQuestionList();
    }

    private void getQuestionList() {
        // The page depends on viewRefreshState, so the state must be set before this call, as
        // onRefresh and onLoadmore do.
        int page = paging.getCurrentPage(viewRefreshState);
        String token = AccountHelper.getDefault().getToken();

        Map<String, String> param = new HashMap<>();
        param.put("token", token);
        param.put("page", String.valueOf(page));
        param.put("type_id", String.valueOf(typeId));

        ClientRequest.with().post(HostConstants.getQuestion, param,
                new Callback.PrepareCallback<String, ResultBody<List<QuestionList>>>() {
                    @Override
                    public ResultBody<List<QuestionList>> prepare(String response) throws Throwable {
                        return QuestionList.format(response);
                    }

                    @Override
                    public void onSuccess(ResultBody<List<QuestionList>> result) {
                        // Called on both success and error, so the header or footer spinner stops
                        // either way.
                        springView.onFinishFreshAndLoad();
                        if (result.getCode() == 1) {
                            // Default and Refresh both replace the rows; only LoadMore appends, so
                            // after a pull-up the next page's rows are added below those already
                            // shown.
                            boolean isRefresh = viewRefreshState != ViewRefreshState.LoadMore;
                            adapter.setDataChanged(result.getData(), isRefresh);
                        } else {
                            // Any non-1 code is treated as the end of the data; the rows already
                            // shown are kept.
                            ToastHelper.show("没有更多啦~");
                        }
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        // On failure the rows already shown are kept.
                        springView.onFinishFreshAndLoad();
                        ToastHelper.show("网络异常");
                        LogUtil.e(ex.getMessage());
                    }
                }
        );
    }
}

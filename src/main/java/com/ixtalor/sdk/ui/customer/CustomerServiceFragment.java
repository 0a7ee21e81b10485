/*
 * Shows the question categories fetched from the server and opens each category's question list in
 * an overlay container stacked over that list. initData posts the stored login token, and a reply
 * with code 1 replaces the adapter's rows; with no token it only shows a login prompt toast.
 * Tapping a row makes the container visible and swaps a QuestionListFragment into it through the
 * child fragment manager, and that fragment's back callback hides and empties the container again.
 * Two further rows open the customer-service dialog and the feedback dialog.
 */
package com.ixtalor.sdk.ui.customer;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.ixtalor.core.base.BaseFragment;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.util.LogUtil;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.core.widget.MaterialToolBar;
import com.ixtalor.sdk.data.api.ClientRequest;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.api.ResultBody;
import com.ixtalor.sdk.data.db.AccountHelper;
import com.ixtalor.sdk.data.model.QuestionTypeList;
import com.ixtalor.sdk.ui.common.CustomerServiceDialog;
import com.ixtalor.sdk.ui.customer.adapter.QuestionTypeAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 咨询
 */
public class CustomerServiceFragment extends BaseFragment {

    /**
     * Created once per fragment and filled by initData, so the click handler's position refers to
     * the rows last set from the server reply.
     */
    private final QuestionTypeAdapter adapter = new QuestionTypeAdapter();
    /**
     * Overlay that holds the child question-list fragment; it stays GONE until a category is
     * tapped and is hidden again by the child's back callback.
     */
    private FrameLayout containerView;

    @Override
    protected String getLayoutResName() {
        return "xt_fragment_customer_service";
    }

    @Override
    protected void initView(View parent) {
        MaterialToolBar toolBar = findViewById(parent, "customer_service_toolbar");
        toolBar.setTitleSize(16);
        toolBar.setTitleCentered(false);
        toolBar.setTitle("常见问题");

        containerView = findViewById(parent, "customer_service_container");

        ListView listView = findViewById(parent, "xt_question_list_view");
        listView.setAdapter(adapter);
        // Each tap builds a new QuestionListFragment from the tapped row and replaces whatever
        // child is already in the container, so only one category list is shown at a time.
        listView.setOnItemClickListener((parent1, view, position, id) -> {
            containerView.setVisibility(View.VISIBLE);
            QuestionTypeList item = adapter.getItem(position);

            String tag = QuestionListFragment.class.getSimpleName();
            QuestionListFragment fragment = new QuestionListFragment();
            // The list fragment reads its category back from these arguments in its own initData;
            // without them it returns early and requests nothing.
            fragment.setArguments(QuestionListFragment.toBundle(item));
            getChildFragmentManager().beginTransaction()
                    .replace(containerView.getId(), fragment, tag)
                    .commit();
            // Runs when the child's toolbar navigation button is tapped, hiding the overlay and
            // clearing its views so the category list shows again.
            fragment.setOnBackCallback(() -> {
                containerView.setVisibility(View.GONE);
                containerView.removeAllViews();
            });
        });

        findViewById(parent, "xt_ll_customer").setOnClickListener(v -> {
            CustomerServiceDialog dialog = new CustomerServiceDialog();
            dialog.showDialog(getChildFragmentManager());
        });

        findViewById(parent, "xt_ll_feedback").setOnClickListener(v -> {
            FeedbackDialog feedbackDialog = new FeedbackDialog();
            if (feedbackDialog.isVisible()) {
                feedbackDialog.dismissAllowingStateLoss();
            }
            // Shown through the child fragment manager, so the dialog belongs to this fragment
            // rather than to the activity.
            feedbackDialog.showDialog(getChildFragmentManager());
        });
    }

    @Override
    protected void initData() {
        // 获取问题类型
        String token = AccountHelper.getDefault().getToken();
        if (TextHelper.isEmpty(token)) {
            ToastHelper.show("请先登录");
            return;
        }

        Map<String, String> param = new HashMap<>();
        param.put("token", token);
        ClientRequest.with().post(HostConstants.getQuestionType, param,
                new Callback.PrepareCallback<String, ResultBody<List<QuestionTypeList>>>() {
                    @Override
                    public ResultBody<List<QuestionTypeList>> prepare(String response) throws Throwable {
                        return QuestionTypeList.format(response);
                    }

                    @Override
                    public void onSuccess(ResultBody<List<QuestionTypeList>> result) {
                        // Only code 1 counts as success; any other code leaves the list as it was
                        // and shows no message.
                        if (result.getCode() == 1) {
                            adapter.setDataChanged(result.getData());
                        }
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        // Network or parse failures are only logged, so a failed first load leaves
                        // the list empty with no message to the user.
                        LogUtil.e(ex.getMessage());
                    }
                }
        );
    }
}

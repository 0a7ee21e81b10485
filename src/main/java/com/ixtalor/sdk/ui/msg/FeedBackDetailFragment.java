package com.ixtalor.sdk.ui.msg;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ixtalor.core.base.BaseFragment;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.core.widget.MaterialToolBar;
import com.ixtalor.sdk.data.api.ClientRequest;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.api.ResultBody;
import com.ixtalor.sdk.data.db.AccountHelper;
import com.ixtalor.sdk.data.model.FeedBackDetail;
import com.ixtalor.sdk.data.model.FeedBackList;

import java.util.HashMap;

public class FeedBackDetailFragment extends BaseFragment {

    private static final String EXTRA_FEED_BACK_DETAIL = "feed_back_detail";

    private TextView message;
    private TextView replyMessage;
    private TextView createTime;
    private TextView replyCreateTime;

    private Runnable onBackCallback;

    public static Bundle toBundle(FeedBackList data) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(EXTRA_FEED_BACK_DETAIL, data);
        return bundle;
    }

    public void setOnBackCallback(Runnable onBackCallback) {
        this.onBackCallback = onBackCallback;
    }

    @Override
    protected String getLayoutResName() {
        return "xt_fragment_feedback_detail";
    }

    @Override
    protected void initView(View rootView) {
        MaterialToolBar materialToolBar = findViewById(rootView, "feedback_detail_toolbar");
        materialToolBar.setTitleSize(16f);
        materialToolBar.setTitleCentered(false);
        materialToolBar.setNavigationOnClickListener(v -> {
            if (onBackCallback != null) {
                onBackCallback.run();
            }
        });
        message = findViewById(rootView, "xt_feedback_det_tv_message");
        replyMessage = findViewById(rootView, "xt_feedback_det_tv_replymessage");
        createTime = findViewById(rootView, "xt_feedback_det_tv_createtime");
        replyCreateTime = findViewById(rootView, "xt_feedback_det_tv_replycreatetime");
    }

    @Override
    protected void initData() {
        Bundle bundle = getArguments() != null ? getArguments() : Bundle.EMPTY;
        FeedBackList feedBackList = bundle.getParcelable(EXTRA_FEED_BACK_DETAIL);

        String token = AccountHelper.getDefault().getToken();
        if (TextHelper.isEmpty(token)) {
            ToastHelper.show("请先登录");
            return;
        }

        HashMap<String, String> map = new HashMap<>();
        map.put("token", token);
        map.put("opinion_id", String.valueOf(feedBackList.getId()));

        ClientRequest.with()
                .post(HostConstants.getFeedBackDet, map, new Callback.PrepareCallback<String, ResultBody<FeedBackDetail>>() {
                    @Override
                    public ResultBody<FeedBackDetail> prepare(String response) throws Throwable {
                        return FeedBackDetail.format(response);
                    }

                    @Override
                    public void onSuccess(ResultBody<FeedBackDetail> body) {
                        if (body.getCode() == 1) {
                            FeedBackDetail data = body.getData();
                            message.setText(data.getMessage());
                            replyMessage.setText(data.getReplyMessage());
                            createTime.setText(data.getCreateTime());
                            replyCreateTime.setText(data.getReplyCreateTime());
                        } else {
                            ToastHelper.show(body.getMsg());
                        }
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        ToastHelper.show("网络异常");
                    }
                });
    }
}

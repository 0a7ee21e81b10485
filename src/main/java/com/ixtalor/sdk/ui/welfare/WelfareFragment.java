/*
 * Fetches welfare entries from the server and shows them in a grid, or shows a placeholder panel
 * with a fixed message when there is nothing to display. The request callbacks write to gridView,
 * layoutNoDataRoot and tvNoData, so initView must have assigned those fields before a response
 * arrives. The adapter is created together with the fragment, which lets initView attach it to the
 * grid at once, and a successful response fills it later. Tapping any tile opens the same
 * confirmation dialog, whatever was tapped.
 */
package com.ixtalor.sdk.ui.welfare;

import android.graphics.Typeface;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtalor.core.base.BaseFragment;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.util.LogUtil;
import com.ixtalor.core.widget.MaterialToolBar;
import com.ixtalor.sdk.data.api.ClientRequest;
import com.ixtalor.sdk.data.api.Constant;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.api.ResultBody;
import com.ixtalor.sdk.data.model.WelfareList;
import com.ixtalor.sdk.ui.common.MsgAlertDialog;
import com.ixtalor.sdk.ui.welfare.adapter.WelfareListAdapter;

import java.util.List;

/**
 *
 * 福利页面
 */
public class WelfareFragment extends BaseFragment {

    private RelativeLayout layoutNoDataRoot;
    private TextView tvNoData;
    private GridView gridView;
    private final WelfareListAdapter adapter = new WelfareListAdapter();

    @Override
    protected String getLayoutResName() {
        return "xt_fragment_welfare";
    }

    @Override
    protected void initView(View view) {
        MaterialToolBar toolBar = findViewById(view, "welfare_toolbar");
        toolBar.setTitleSize(16f);
        toolBar.setTitleCentered(true);
        toolBar.setTitleStyle(Typeface.BOLD);
        layoutNoDataRoot = findViewById(view, "xt_layout_no_data_root");
        tvNoData = findViewById(view, "xt_tv_no_data");
        ImageView ivNoDataIcon = findViewById(view, "xt_iv_no_data_icon");
        // The placeholder panel gets a welfare-specific image here, so the image is already in
        // place if a later response shows the panel.
        ivNoDataIcon.setImageResource(this.getDrawableId("xt_welfare_bg"));
        gridView = findViewById(view, "welfare_grid_view");
        gridView.setAdapter(adapter);
        // The position and id are ignored, so every tile leads to the same dialog.
        gridView.setOnItemClickListener((parent, itemView, position, id)
                -> showAlertDialog());
    }

    private void showAlertDialog() {
        new MsgAlertDialog.Builder()
                .setTitle("提示")
                .setMessage("前往APP查看更多福利")
                .setOnConfirmListener(confirm -> {
                    // APP_AUTH_URL is formatted with HOME_PAGE as its argument, and the result is
                    // passed to start3011APP along with the host activity.
                    Constant.start3011APP(getActivity(), String.format(Constant.APP_AUTH_URL, Constant.HOME_PAGE));
                })
                .show(getChildFragmentManager());
    }

    @Override
    protected void initData() {
        // prepare turns the raw response string into a typed ResultBody before onSuccess sees it.
        // Its throws Throwable signature lets WelfareList.format fail with any error.
        ClientRequest.with().post(HostConstants.getWelfare, new Callback.PrepareCallback<String, ResultBody<List<WelfareList>>>() {
            @Override
            public ResultBody<List<WelfareList>> prepare(String rawResult) throws Throwable {
                return WelfareList.format(rawResult);
            }

            @Override
            public void onSuccess(ResultBody<List<WelfareList>> result) {
                // Only code 1 counts as success. Any other code shows the same placeholder and
                // text as an empty or null data list.
                if (result.getCode() == 1) {
                    List<WelfareList> welfareList = result.getData();
                    if (welfareList == null || welfareList.isEmpty()) {
                        gridView.setVisibility(View.GONE);
                        layoutNoDataRoot.setVisibility(View.VISIBLE);
                        tvNoData.setText("敬请期待");
                    } else {
                        gridView.setVisibility(View.VISIBLE);
                        // The adapter replaces whatever it held before with this list.
                        adapter.setDataChanged(welfareList);
                    }
                } else {
                    gridView.setVisibility(View.GONE);
                    layoutNoDataRoot.setVisibility(View.VISIBLE);
                    tvNoData.setText("敬请期待");
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // A failed request or a failed parse logs the message and falls back to the same
                // placeholder as the empty case.
                LogUtil.e(ex.getMessage());
                gridView.setVisibility(View.GONE);
                layoutNoDataRoot.setVisibility(View.VISIBLE);
                tvNoData.setText("敬请期待");
            }
        });
    }
}

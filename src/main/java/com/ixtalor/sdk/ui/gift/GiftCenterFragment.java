/*
 * Shows the gift center screen: a toolbar whose back button runs a callback set by the caller, and
 * two text tabs, usable and expired, over a ViewPager with one child fragment each. Tab clicks and
 * page swipes both go through setTabSelected. Clicks also move the pager, while swipes only
 * restyle the tabs. initView must run before initData, because initData and all the listeners use
 * the views it finds. The tab counts come from a server request that needs a stored login token;
 * without one a toast is shown and the count labels keep their layout text.
 */
package com.ixtalor.sdk.ui.gift;

import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.ixtalor.core.base.BaseFragment;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.util.LogUtil;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.core.widget.MaterialToolBar;
import com.ixtalor.core.widget.viewpager.ViewPager;
import com.ixtalor.core.widget.viewpager.ViewPagerAdapter;
import com.ixtalor.sdk.data.api.ClientRequest;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.api.ResultBody;
import com.ixtalor.sdk.data.db.AccountHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GiftCenterFragment extends BaseFragment {
    private TextView tvUsableTab;
    private TextView tvUsableCount;
    private TextView tvExpiredTab;
    private TextView tvExpiredCount;
    private ViewPager viewPager;

    /**
     * Stays null unless setOnBackCallback is called, in which case the navigation click does
     * nothing.
     */
    private Runnable onBackCallback;

    public void setOnBackCallback(Runnable onBackCallback) {
        this.onBackCallback = onBackCallback;
    }

    @Override
    protected String getLayoutResName() {
        return "xt_fragment_gift_center";
    }

    @Override
    protected void initView(View view) {
        MaterialToolBar toolbar = findViewById(view, "gift_center_toolbar");
        toolbar.setTitleSize(16);
        toolbar.setTitleCentered(false);
        toolbar.setNavigationOnClickListener(v -> {
            if (onBackCallback != null) onBackCallback.run();
        });
        tvUsableTab = findViewById(view, "gift_center_used");
        tvUsableCount = findViewById(view, "gift_center_used_count");
        // Passing true for setCurrentItem makes a tab click also switch the pager page.
        tvUsableTab.setOnClickListener(v -> setTabSelected(true, true));
        tvExpiredTab = findViewById(view, "gift_center_expired");
        tvExpiredCount = findViewById(view, "gift_center_expired_count");
        tvExpiredTab.setOnClickListener(v -> setTabSelected(false, true));
        viewPager = findViewById(view, "gift_center_view_pager");
    }

    @Override
    protected void initData() {
        getGiftCount();
        // The child fragment manager makes both pages belong to this fragment rather than to the
        // activity.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());
        adapter.setDataChanged(Pair.create("可使用", new MyGiftBeUsedFragment()),
                Pair.create("已过期", new MyGiftExpiredFragment()));
        viewPager.setAdapter(adapter);
        // A limit equal to the page count, here 2, keeps both pages created instead of destroying
        // the one out of view.
        viewPager.setOffscreenPageLimit(adapter.getCount());
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // false is passed so a swipe only restyles the tabs and does not call
                // setCurrentItem back into the pager that is already changing.
                setTabSelected(position == 0, false);
            }
        });
    }

    /**
     * isUsableTab true selects the usable tab at index 0, false the expired tab at index 1; the selected
     * tab is drawn at 16sp, the other at 12sp.
     */
    private void setTabSelected(boolean isUsableTab, boolean setCurrentItem) {
        tvUsableTab.setSelected(isUsableTab);
        tvExpiredTab.setSelected(!isUsableTab);
        tvUsableTab.setTextSize(TypedValue.COMPLEX_UNIT_SP, isUsableTab ? 16 : 12);
        tvExpiredTab.setTextSize(TypedValue.COMPLEX_UNIT_SP, isUsableTab ? 12 : 16);
        // Index 0 is the usable page and 1 the expired page, matching the order given to the
        // adapter; the jump is made without animation.
        if (setCurrentItem) viewPager.setCurrentItem(isUsableTab ? 0 : 1, false);
    }

    /**
     * 用户礼包统计数
     */
    private void getGiftCount() {
        String token = AccountHelper.getDefault().getToken();
        if (TextHelper.isEmpty(token)) {
            ToastHelper.show("请先登录");
            return;
        }
        Map<String, String> param = new HashMap<>();
        param.put("token", token);
        ClientRequest.with().post(HostConstants.getMyGiftTotal, param, new Callback.PrepareCallback<String, ResultBody<Pair<Integer, Integer>>>() {
            @Override
            public ResultBody<Pair<Integer, Integer>> prepare(String rawResult) throws Throwable {
                JSONObject json = new JSONObject(rawResult);
                int code = json.optInt("code");
                String msg = json.optString("msg");
                if (json.has("data") && json.optJSONObject("data") != null) {
                    JSONObject data = json.optJSONObject("data");
                    int usableTotalCount = data != null ? data.optInt("not_total") : 0;
                    int expiredTotalCount = data != null ? data.optInt("use_total") : 0;
                    return ResultBody.create(Pair.create(usableTotalCount, expiredTotalCount), code, msg);
                }
                return ResultBody.create(code, msg);
            }

            @Override
            public void onSuccess(ResultBody<Pair<Integer, Integer>> result) {
                // Only code 1 updates the labels; any other code leaves them untouched.
                if (result.getCode() == 1) {
                    int usableTotalCount = result.getData().first;
                    int expiredTotalCount = result.getData().second;
                    // A positive count is shown in brackets, e.g. 3 becomes "(3)"; zero or below
                    // clears the label.
                    tvUsableCount.setText(usableTotalCount > 0 ? "(" + usableTotalCount + ")" : "");
                    tvExpiredCount.setText(expiredTotalCount > 0 ? "(" + expiredTotalCount + ")" : "");
                }
            }

            @Override
            public void onError(Throwable throwable, boolean isOnCallback) {
                // Failures are only logged, so the count labels keep whatever they showed before.
                LogUtil.e(throwable.getMessage());
            }
        });
    }
}

/*
 * Shows coupons in three pages (unused, used, expired) inside a ViewPager, with a row of three tab
 * labels kept in step with the pager both ways. It also fetches coupon totals and shows the unused
 * total beside its tab. A tab click restyles the labels and moves the pager. A swipe reaches the
 * same restyling through the page listener, without moving the pager again. initData relies on the
 * views that initView looks up, and the count request needs a stored login token.
 */
package com.ixtalor.sdk.ui.ticket;

import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.ixtalor.core.base.BaseFragment;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.util.LogUtil;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.core.widget.viewpager.ViewPager;
import com.ixtalor.core.widget.viewpager.ViewPagerAdapter;
import com.ixtalor.sdk.data.api.ClientRequest;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.api.ResultBody;
import com.ixtalor.sdk.data.db.AccountHelper;
import com.ixtalor.sdk.data.model.TicketType;
import com.ixtalor.sdk.data.model.TripleBody;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CouponListFragment extends BaseFragment {
    /**
     * Tab labels for pages 0, 1 and 2, in the same order the pages are added in initData.
     */
    private TextView unusedTab;
    private TextView usedTab;
    private TextView expiredTab;
    //未使用优惠券的数量
    private TextView unusedCount;

    /**
     * Holds one CouponTypeListFragment per tab; it is driven both by tab clicks and by user
     * swipes.
     */
    private ViewPager viewPager;

    @Override
    protected String getLayoutResName() {
        return "xt_fragment_coupon_list";
    }

    @Override
    protected void initView(View rootView) {
        unusedTab = findViewById(rootView, "xt_tv_unused");
        // Only the selected state is set here, so the first tab keeps the layout's text size until
        // setTabSelected first runs.
        unusedTab.setSelected(true);
        usedTab = findViewById(rootView, "xt_tv_used");
        expiredTab = findViewById(rootView, "xt_tv_expired");
        unusedCount = findViewById(rootView, "xt_tv_unused_count");

        // Clicks pass isSwitchPage true so the pager follows the tab; the indices must match the
        // page order in initData.
        unusedTab.setOnClickListener(v -> setTabSelected(0, true));
        usedTab.setOnClickListener(v -> setTabSelected(1, true));
        expiredTab.setOnClickListener(v -> setTabSelected(2, true));

        viewPager = findViewById(rootView, "coupon_list_view_pager");
    }

    @Override
    protected void initData() {
        // Sent before the pager is set up; its callback touches only unusedCount, so the order
        // against the adapter setup does not matter.
        getCouponCount();

        ViewPagerAdapter<CouponTypeListFragment> adapter = new ViewPagerAdapter<>(getChildFragmentManager());
        viewPager.setAdapter(adapter);
        // This order fixes the tab indices (0 unused, 1 used, 2 expired); each page gets its
        // TicketType through getDefault.
        adapter.setDataChanged(Pair.create("未使用", CouponTypeListFragment.getDefault(TicketType.UNUSED)),
                Pair.create("已使用", CouponTypeListFragment.getDefault(TicketType.USED)),
                Pair.create("已过期", CouponTypeListFragment.getDefault(TicketType.EXPIRED)));
        // Sets the offscreen limit to the page count (3 here), asking the pager to keep every page
        // alive rather than rebuilding it.
        viewPager.setOffscreenPageLimit(adapter.getCount());
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Passes false because the swipe has already moved the pager; only the tab styling
                // needs updating.
                setTabSelected(position, false);
            }
        });
    }


    /**
     * The selected tab is shown at 14sp and the others at 12sp; an index outside 0 to 2 changes no
     * styling but still reaches setCurrentItem when isSwitchPage is true.
     */
    private void setTabSelected(int position, boolean isSwitchPage) {
        switch (position) {
            case 0:
                unusedTab.setSelected(true);
                unusedTab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                usedTab.setSelected(false);
                usedTab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                expiredTab.setSelected(false);
                expiredTab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                break;
            case 1:
                unusedTab.setSelected(false);
                unusedTab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                usedTab.setSelected(true);
                usedTab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                expiredTab.setSelected(false);
                expiredTab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                break;
            case 2:
                unusedTab.setSelected(false);
                unusedTab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                usedTab.setSelected(false);
                usedTab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                expiredTab.setSelected(true);
                expiredTab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                break;
        }
        if (isSwitchPage) {
            // The page switch is always done without smooth scrolling.
            viewPager.setCurrentItem(position, false);
        }
    }


    /**
     * Posts the token to the coupon-count endpoint and parses the three totals into a TripleBody
     * in the order unused, used, expired; only the unused total is shown.
     */
    private void getCouponCount() {
        String token = AccountHelper.getDefault().getToken();
        // With no token, no request is sent and the count label keeps its current text.
        if (TextHelper.isEmpty(token)) {
            ToastHelper.show("请先登录");
            return;
        }
        Map<String, String> map = new HashMap<>();
        map.put("token", token);
        ClientRequest.with()
                .post(HostConstants.getMyCouponNumber, map, new Callback.PrepareCallback<String, ResultBody<TripleBody<Integer
                        , Integer, Integer>>>() {
                    @Override
                    public ResultBody<TripleBody<Integer, Integer, Integer>> prepare(String response) throws Throwable {
                        JSONObject jsonObject = new JSONObject(response);
                        int code = jsonObject.optInt("code");
                        String msg = jsonObject.optString("msg");
                        // A missing "data" key, or one that is not a JSON object, gives a result
                        // built from code and msg alone, with no totals.
                        if (!jsonObject.has("data") || jsonObject.optJSONObject("data") == null) {
                            return ResultBody.create(code, msg);
                        }
                        JSONObject result = jsonObject.optJSONObject("data");
                        // optInt yields 0 for an absent field; for example, data
                        // {"not_total":3,"use_total":1} becomes (3, 1, 0).
                        int unused = result != null ? result.optInt("not_total") : 0;
                        int used = result != null ? result.optInt("use_total") : 0;
                        int expire = result != null ? result.optInt("expire_total") : 0;
                        return ResultBody.create(TripleBody.create(unused, used, expire), code, msg);
                    }

                    @Override
                    public void onSuccess(ResultBody<TripleBody<Integer, Integer, Integer>> result) {
                        // Only code 1 is treated as success; any other code leaves the label
                        // unchanged.
                        if (result.getCode() != 1) {
                            return;
                        }
                        // first is the unused total, the first value passed to TripleBody.create
                        // in prepare.
                        int unused = result.getData().first;

                        // A total of 0 or less clears the label instead of showing "(0)"; a total
                        // of 5 shows "(5)".
                        unusedCount.setText(unused > 0 ? String.format("(%s)", unused) : "");
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        // Failures are only logged, and the label keeps whatever it showed before.
                        LogUtil.e(ex.getMessage());
                    }
                });
    }
}
